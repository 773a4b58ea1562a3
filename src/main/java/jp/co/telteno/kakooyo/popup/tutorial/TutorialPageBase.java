/*
 * Base for tutorial pages that turns taps and horizontal flings into page changes through the
 * owning popup. bind stores the popup and page index and builds a gesture detector. onTouchEvent
 * feeds it every touch event until release clears it. Page 0 and the last page never advance by
 * gesture, and pages 0 and 1 never go back by gesture, so leaving page 0 and finishing the
 * tutorial depend on the page buttons.
 */
package jp.co.telteno.kakooyo.popup.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.lib.Utils;

public class TutorialPageBase extends LinearLayout {
	
	private GestureDetector gestureDetector;
	
	public WeakReference<TutorialPopup> popupRef;
	public int pageIndex;

	public TutorialPageBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TutorialPopup getPopup() {
		return this.popupRef.get();
	}
	
	public void bind(TutorialPopup popup, int pageIndex) {
		this.popupRef = new WeakReference<TutorialPopup>(popup);
		this.pageIndex = pageIndex;
		
		// The popup must already have its view base attached, because the detector is built from
		// the application context reached through it.
		Context ac = this.getPopup().getViewBase().getActivity().getApplicationContext();
		this.gestureDetector = new GestureDetector(ac, new GestureDetector.OnGestureListener() {
			@Override public boolean onDown(MotionEvent arg0) { return false; }
			@Override public void onLongPress(MotionEvent e) {  }
			@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
			@Override public void onShowPress(MotionEvent e) { }
			@Override public boolean onSingleTapUp(MotionEvent e) {
				// A tap advances one page only on the middle pages. With five layouts, indices 1
				// to 3 advance and indices 0 and 4 do nothing.
				if (TutorialPageBase.this.pageIndex==0 || TutorialPageBase.this.pageIndex+1>=TutorialPopup.pageLayouts.length) {
					// 開始ページ or 最終ページ
					// 何もしない
				}
				else {
					getPopup().showPage(TutorialPageBase.this.pageIndex+1, TutorialPopup.PageTransition.Fore);
					return true;
				}
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				final float density = getResources().getDisplayMetrics().density;
				// Converts px/s to dp/s so the threshold means the same on every screen density.
				// For example, 2400 px/s at density 2.0 is 1200 dp/s, which counts as a right
				// flick.
				int scaledVelocity = (int)(velocityX / density); // デバイス依存を排除

				Utils.logMessage("TutorialPageBase", "onFling(velocity_x_dp=" + scaledVelocity + ")");
				
				if (scaledVelocity > 1000) { // 右フリック
					// Going back is blocked on page 1 so a flick cannot return to the start page.
					if (TutorialPageBase.this.pageIndex <= 1) { // 開始ページ or 初めのページ
						// 何もしない
					} else {
						getPopup().showPage(TutorialPageBase.this.pageIndex-1, TutorialPopup.PageTransition.Back);
						return true;
					}
				} else if (scaledVelocity < -1000) { // 左フリック
					if (TutorialPageBase.this.pageIndex == 0 || TutorialPageBase.this.pageIndex+1 >= TutorialPopup.pageLayouts.length) { // 開始ページ or 最終ページ
						// 何もしない
					} else {
						getPopup().showPage(TutorialPageBase.this.pageIndex+1, TutorialPopup.PageTransition.Fore);
						return true;
					}
				}

				return false;
			}
		});
	}

	public void destroy() {
		Utils.logMessage("TutorialPageBase", "destroy(" + pageIndex + ")");
	}

	public void onShow() {
	}

	public void onHide() {
	}
	
	/**
	 * After this, touch events are still consumed but no longer lead to page changes.
	 */
	public void release() {
		this.gestureDetector = null;
	}
	
	public void onReady() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector!=null) {
            gestureDetector.onTouchEvent(event);
        }
		// Always returns true so the page keeps receiving the rest of each touch sequence, which
		// the detector needs to recognise taps and flings.
		return true;
	}
	
}
