/*
 * Before the normal LinearLayout measure pass, caps the slider box height at three times
 * panel_color_slider_h_max and at the height on offer. It then applies that size, at full width,
 * to sldr_box through Utils.applyLayout. Example: with a maximum of 100, an offered height of 250
 * gives 250, while 400 gives 300.
 */
package jp.co.telteno.kakooyo.canvas.panel.color;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatSize;

//色スライダパネル
public class PanelColorSliderPane extends LinearLayout {
	public PanelColorSliderPane(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//サイズ計測
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int realHeight = MeasureSpec.getSize(heightMeasureSpec);
		int realWidth = MeasureSpec.getSize(widthMeasureSpec);

		//スライダボックスの高さを決める
		int maxHeight = getResources().getDimensionPixelSize(R.dimen.panel_color_slider_h_max) * 3;
		if (maxHeight > realHeight) {
			maxHeight = realHeight;
		}

		//スライダボックスのサイズを変えてから計測する
		View sldrBox = findViewById(R.id.sldr_box);
		// Without sldr_box the measure pass runs with no resizing.
		if (sldrBox != null) {
			//サイズを明示的に変える
			Utils.applyLayout(sldrBox, new FloatSize(realWidth, maxHeight), null);
		}

		// The superclass measure runs last, so it sees the box size already set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
