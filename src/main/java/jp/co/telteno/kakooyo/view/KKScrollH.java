/*
 * Horizontal scroll view that reports each scroll change to its owning KKScrollView through
 * onScrolled. It gives up touches while the owner is scroll-locked or not ready. Without an owner
 * set, it behaves as a plain HorizontalScrollView.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.lang.ref.WeakReference;

public class KKScrollH extends HorizontalScrollView
{
	private WeakReference<KKScrollView> owner;

	public KKScrollH(Context context, AttributeSet attrs) {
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
			// Not intercepting while locked lets child views receive the gesture.
			if (owner.get().scrollLocked) return(false);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (owner != null) {
			owner.get().onScrolled(l, t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (owner != null) {
			// Returning false while the owner is not ready makes the view ignore the whole touch
			// stream.
			if (!owner.get().ready)  {
				return false;
			}
		}

		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (owner != null) {
				// Refusing the down event when locked means no later events of that gesture come
				// here.
				if (owner.get().scrollLocked) {
					return(false);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
