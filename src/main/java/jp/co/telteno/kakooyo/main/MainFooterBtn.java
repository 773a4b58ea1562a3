/*
 * Footer button view that shows an icon and label and reports a touch-down, with its own index, to
 * the owning MainView. It also builds a fade animator for its background layer. bind must run
 * before any touch arrives, because onTouch reads the weakly held MainView and the index set
 * there. unbind removes the touch listener, so touches stop being forwarded. createFadeAnimator
 * returns an unstarted animator for the caller to start or combine.
 */
package jp.co.telteno.kakooyo.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;

public class MainFooterBtn extends LinearLayout implements View.OnTouchListener {

    /**
     * Held weakly so the button does not keep MainView alive; getMainView returns null once it has
     * been collected.
     */
    private WeakReference<MainView> mainView;
    private int footerIndex;

    public MainFooterBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainView getMainView() {
        return mainView.get();
    }

    public void bind(MainView mainView, int index, int icon, int label) {
        this.mainView = new WeakReference(mainView);
        this.footerIndex = index;

        // If the layout lacks the icon or text view, that step is skipped and binding still
        // succeeds.
        ImageView v = (ImageView)findViewById(R.id.footer_btn_icon);
        if (v != null) {
            v.setImageResource(icon);
        }
        TextView t = (TextView)findViewById(R.id.footer_btn_text);
        if (t != null) {
            t.setText(label);
        }

        setOnTouchListener(this);
    }

    public void unbind() {
        setOnTouchListener(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer-index bits. Only ACTION_DOWN fires the tap, and returning
        // true there claims the gesture; every other action returns false.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                getMainView().onFooterTap(footerIndex);
                return true;

            default:
                return false;
        }
    }

    //--------------------------------------------------------------
    // このボタンのアニメーション
    //--------------------------------------------------------------

    private final int duration = 100;
    /**
     * Returns null when the layout has no footer_btn_bg view. The layer is made visible and its
     * alpha reset before animating, so each run starts from a known state. It lasts 100 ms.
     */
    public Animator createFadeAnimator(boolean fadeIn) {
        final View v = findViewById(R.id.footer_btn_bg);
        if (v == null) {
            return null;
        }
        v.setVisibility(View.VISIBLE);
        ObjectAnimator a;
        if (fadeIn) {
            // 出現アニメーション
            v.setAlpha(0f);
            a = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
        } else {
            // 消去アニメーション
            v.setAlpha(1f);
            a = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
            // After a fade-out the layer is set INVISIBLE rather than GONE, so it keeps its layout
            // space.
            a.addListener(new AnimationEndCallback(v) {
                @Override
                public void onAnimationFinished(Animator a, Object o) {
                    v.setVisibility(View.INVISIBLE);
                }
            });
        }
        a.setDuration(duration);
        return a;
    }
}
