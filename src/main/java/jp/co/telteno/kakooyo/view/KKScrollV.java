package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.lib.Utils;

public class KKScrollV extends ScrollView
{
	/**
	 * This is the maximum vertical overscroll distance. At 0, overscroll and the
	 * onVisibilityChanged notification are both off.
	 */
	public int overScrollRange;

	private WeakReference<KKScrollView> owner;
	private boolean	overScrolledFired;

	public KKScrollV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOwner(KKScrollView owner) {
		this.owner = new WeakReference<>(owner);
	}

	/////////////////////////////////////////////////////
	///// Event Handlers

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (owner != null) {
			if (owner.get().scrollLocked) return(false);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// onVisibilityChanged fires only once per gesture, when the scroll is clamped at an end.
		// ACTION_UP or ACTION_CANCEL resets the flag.
		if (overScrollRange != 0 && clampedY) {
			if (overScrolledFired == false) {
				Utils.logMessage(owner.get().getClass().getSimpleName(),
								 "OVER SCROLLED!!");
				// A positive scrollY means the view is clamped at the bottom rather than the top.
				boolean	bottom = scrollY > 0 ? true : false;
				owner.get().onVisibilityChanged(bottom);
				overScrolledFired = true;
			}
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// owner is not checked here, so setOwner must run before any scrolling happens.
		owner.get().onScrolled(l, t);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// The flag is reset before the ready check, because an overscroll that starts a page load
		// clears ready and the rest of its gesture returns there.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			overScrolledFired = false;
		}
		if (owner != null) {
			if (owner.get().ready == false) return false;
		}

		switch(action) {
		case MotionEvent.ACTION_DOWN:
			if (owner != null) {
				if (owner.get().scrollLocked) return(false);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * All horizontal values are passed as 0, so only vertical overscroll happens, up to
	 * overScrollRange.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY,
								   int scrollX, int scrollY,
								   int scrollRangeX, int scrollRangeY,
								   int maxOverScrollX, int maxOverScrollY,
								   boolean isTouchEvent)
	{
		// 縦方向のみ、overScrollRangeまでオーバースクロールさせる
		return super.overScrollBy(0, deltaY, 0, scrollY, 0, scrollRangeY, 0,
								  overScrollRange, isTouchEvent);
	}

}
