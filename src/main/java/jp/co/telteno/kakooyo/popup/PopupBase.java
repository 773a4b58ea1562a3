/*
 * Base layout for popups. attach records the owning view and the inner PopupPane (id pane) and
 * makes the pane intercept. When shouldAdjustSize is true, which by default means the activity is
 * a pad, attach also adds a global layout listener that caps the pane's height. The hooks such as
 * onBackKey and onBackdropTap are empty here for subclasses to override. getAppContext and
 * getActivity go through the weak viewRef, so they need attach first.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.Utils;

public class PopupBase extends LinearLayout {
	public WeakReference<ViewBase> viewRef;
	public PopupCtrl.PopupType popupType;
	public PopupCtrl.Direction popupState;
	public WeakReference<PopupPane> pane;
	public boolean isPad;
	/**
	 * Kept so destroy can remove the listener.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Last popup height seen. It starts at 0, so the first layout with a nonzero height triggers a
	 * resize.
	 */
	private int lastHeight; 
	
	public PopupBase(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public void onBackKey() {
		
	}
	
	/**
	 * Changes width and height on the pane's existing params; the cast needs the pane's parent to
	 * supply LinearLayout params.
	 */
	public void setPaneSize(int width, int height) {
		LinearLayout pane = this.pane.get();
		LayoutParams param = (LayoutParams) pane.getLayoutParams();
		param.width = width;
		param.height = height;
		pane.setLayoutParams(param);
	}
	
	public void fillMenu(PopupArgs info) {
	}
	
	public void applyMenuType(PopupArgs info, String category) {
		info.type = this.popupType;
	}
	
	public void onFocusChanged(boolean isActive) {
	}
	
	public void onBackdropTap() {
	}
	
	public void attach(ViewBase view) {
		this.viewRef = new WeakReference<ViewBase>(view);
		
		PopupPane pane = (PopupPane) this.findViewById(R.id.pane);
		this.pane = new WeakReference<PopupPane>(pane);
		
		PopupPane p = this.pane.get();
		p.intercept = true;
		if (this.shouldAdjustSize()) {
			// Runs on every layout pass but acts only when the height changes. The pane keeps its
			// current width, and its height is the smaller of the popup height and popup_h. With
			// popup_h at 600px, a 450px popup gives a 450px pane and a 900px popup gives 600px.
			this.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int newHeight = getHeight();
					if (newHeight != lastHeight) {
						int maxW = PopupBase.this.pane.get().getWidth();
						int maxH = getResources().getDimensionPixelSize(R.dimen.popup_h);
						if (newHeight < maxH) maxH = newHeight;
						setPaneSize(maxW, maxH);
						Utils.logMessage("PopupBase", "onGlobalLayout SizeAdjust = " + maxH);
						lastHeight = newHeight;
					}
				}
			});	
		}
	}
	
	/**
	 * Only true changes intercept; false leaves it as it is.
	 */
	public void setPaneClickable(boolean enable) {
		if (enable) {
			pane.get().intercept = false;
		}
	}
	
	public void setPaneSelected(boolean enable) {
		if (enable) {
			pane.get().intercept = true;
		}
	}
	
	public void onWindowFocus(boolean isActive) {
	}
	
	public boolean shouldAdjustSize() {
		return this.getActivity().isPad;
	}
	
	public void onResume() {
	}
	
	/**
	 * The resize listener is removed before recycling, so it stops firing for a torn-down view.
	 */
	public void destroy() {
		this.pane.get().setOnClickListener(null);
		if (layoutListener != null) {
			this.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			layoutListener = null;
		}
		Utils.recycleView(this);
	}
	
	public void onTagChanged(String userId) {
	}

	public ViewBase getViewBase() {
		return viewRef.get();
	}
	
	/**
	 * On a phone the pane fills its parent; on a pad it takes the fixed popup_w by popup_h size.
	 */
	public int[] getPaneSize() {
		if (!this.getActivity().isPad) {
			return new int []{LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT};
		}

		Resources resources = this.getResources();
		int w = resources.getDimensionPixelSize(R.dimen.popup_w);
		int h = resources.getDimensionPixelSize(R.dimen.popup_h);
		return new int[] {w, h};
	}
	
	public AppRoot getAppContext() {
		return this.getViewBase().getBaseManager();
	}
	
	public ActivityBase getActivity() {
		return this.getAppContext().getActivity();
	}

	public boolean isDismissable() {
		return true;
	}
}
