/*
 * A popup pane layout whose empty click listener consumes taps inside it, so those taps never
 * reach the backdrop behind.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class PopupPane extends LinearLayout implements View.OnClickListener{

    public boolean intercept = false;

    public PopupPane(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // When true, touches go to the pane itself rather than to its children.
        return intercept;
    }
}
