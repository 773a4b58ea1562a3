/*
 * Sizes the slider box child while the pane is measured. The box gets the full available width and
 * a height of twice the slider maximum dimension, capped at the available height. Normal
 * LinearLayout measuring then runs with that box layout in place.
 */
package jp.co.telteno.kakooyo.canvas.panel.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatSize;

/******************************************************************************
 * ツール スライダー配置用ペイン
 *
 * パネル上に埋め込み
 */
public class PanelToolSliderPane extends LinearLayout {
    //================================================================================
    // Constructor
    //================================================================================
    public PanelToolSliderPane(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //================================================================================
    // Overrides
    //================================================================================
    // 計測時にスライダー枠のサイズを調整
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int hs = MeasureSpec.getSize(heightMeasureSpec);
        int ws = MeasureSpec.getSize(widthMeasureSpec);

        // スライダー枠の高さは最大値の2倍まで
        int max = getResources().getDimensionPixelSize(R.dimen.panel_tool_slider_h_max);
        // Example: a maximum of 120 px gives 240 px, but with only 200 px of available height the
        // box is held to 200.
        int pm = max * 2;
        if (pm > hs) {
            pm = hs;
        }

        View view = findViewById(R.id.sldr_box);

        // If the layout has no view with this id, the pane measures as a plain LinearLayout.
        if (view != null) {
            Utils.applyLayout(view, new FloatSize(ws, pm), null);
        }

        // Runs after the box layout is applied, so the children are measured with the adjusted box
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
