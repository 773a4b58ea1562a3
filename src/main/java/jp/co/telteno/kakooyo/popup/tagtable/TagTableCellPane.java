/*
 * Runs a one-shot callback after the pane's next size change, or after one second if no size
 * change arrives. Both paths synchronize on the pane and clear the handler after dispatching, so a
 * handler set once is dispatched at most once. The timed path runs on the java.util.Timer
 * background thread, not the UI thread.
 */
package jp.co.telteno.kakooyo.popup.tagtable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.telteno.kakooyo.lib.CallbackHolder;

public class TagTableCellPane extends LinearLayout {
	
	private CallbackHolder sizeHandler;
	private Timer timer;

	public TagTableCellPane(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Skipped in the layout editor preview. A size change with no pending handler does
		// nothing.
		if (isInEditMode()) return;
		
		if (sizeHandler!=null) {
			try {
				// Cancels the fallback timer so it cannot dispatch the same handler a second time.
				if (timer!=null) {
					timer.cancel();
					timer = null;
				}
				
				sizeHandler.dispatch();
				sizeHandler = null;
			} catch (Exception e) { }
		}
	}
	
	public synchronized void setSizeChangedHandler(CallbackHolder handler) {
		this.sizeHandler = handler;
		
		// fallback in case no size change arrives within a second
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (TagTableCellPane.this) {
				try {
					// If timer is null, a size change has already dispatched and cleared the
					// handler.
					if (timer==null) return;
					timer.cancel();
					timer = null;
					
					if (sizeHandler!=null) {
						sizeHandler.dispatch();
						sizeHandler = null;
					}
				} catch (Exception e) { }
				}
			}
		}, 1000);
	}

}
