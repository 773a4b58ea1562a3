/*
 * A confirmation popup with OK and cancel buttons that reports through a weakly held
 * VisibilityListener. OK calls onShow, while cancel, the back key and a backdrop tap all call
 * onHide. bind must run before any of these, because listenerRef is set only there.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;

public class ResetDBPopup extends PopupBase{
    private WeakReference<VisibilityListener> listenerRef;
    private WeakReference<Button> okRef;
    private WeakReference<Button> cancelRef;

    public ResetDBPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null once the listener has been collected, so whoever calls bind must keep its own
     * reference to it.
     */
    private VisibilityListener getListener(){return listenerRef.get();}

    @Override
    public void onBackKey() {
        getListener().onHide();
    }

    public void bind(ViewBase vbase, VisibilityListener listener) {
        super.attach(vbase);
        // This type lets PopupCtrl remove an older ResetDB popup when a new one opens on top.
        popupType = PopupCtrl.PopupType.ResetDB;

        listenerRef = new WeakReference<>(listener);
        Button cancel = (Button) findViewById(R.id.cancel_btn);
        cancelRef = new WeakReference<>(cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getListener().onHide();
            }
        });
        Button ok = (Button) findViewById(R.id.ok_btn);
        okRef = new WeakReference<>(ok);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getListener().onShow();
            }
        });
    }

    @Override
    public void onBackdropTap() {
        getListener().onHide();
    }

    @Override
    public boolean shouldAdjustSize() {
        return false;
    }

    @Override
    public int[] getPaneSize() {
        // The width comes from a dimension resource in pixels, and the height wraps the content.
        int w = getResources().getDimensionPixelSize(R.dimen.reset_db_w);
        return new int[]{w,WindowManager.LayoutParams.WRAP_CONTENT};
    }
}
