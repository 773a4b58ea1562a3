/*
 * Warns about the online time limit and shows the remaining minutes taken from a CanvasInfo. A
 * checkbox lets the user opt out of the warning: each toggle writes IgnoreLimitOnlineAlert through
 * Preferences.putBoolean. The OK button, the back key and a backdrop tap all run acknowledge,
 * which commits preferences and then calls onRefresh. The pane is a fixed square taken from one
 * dimension resource.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.CanvasInfo;

public class LimitOnlinePopup extends PopupBase {
	public LimitOnlinePopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Held weakly from init, so acknowledge must not run before init.
	 */
	private RefreshListener getCallback() {
		return callback.get();
	}

	/**
	 * Preferences.commit runs before onRefresh. OK, onBackKey and onBackdropTap all call this, so it can
	 * run more than once for one popup.
	 */
	private void acknowledge() {
		Preferences.commit(getActivity().getApplicationContext());
		getCallback().onRefresh();
	}

	@Override
	public void onBackKey() {
		acknowledge();
	}

	public void init(ViewBase base, RefreshListener callback, CanvasInfo canvasInfo) {
		attach(base);

		popupType = PopupCtrl.PopupType.LimitOnline;

		this.callback = new WeakReference<RefreshListener>(callback);

		WeakReference<TextView> refLimitText = new WeakReference<TextView>(
				(TextView)findViewById(R.id.limit_text));
		limitText = refLimitText;
		TextView tv = refLimitText.get();

		// A positive count fills label_min_form, so 5 is formatted into it; zero uses the
		// less-than-a-minute label; any negative value shows --.
		int remainMinutes = canvasInfo.getRemainingMinutes();
		String minutesText = null;

		// 残りリミット時間を取得
		if (remainMinutes > 0) {
			minutesText = String.format(
					getResources().getString(R.string.label_min_form),
					remainMinutes);
		}
		else if (remainMinutes == 0) {
			minutesText = getResources().getString(R.string.label_lessthan_min);
		}
		else {
			minutesText = "--";
		}

		String msg = getResources().getString(R.string.alert_body_limit_online_form);
		// The chosen minutes text becomes the single argument of the body template.
		tv.setText(String.format(msg, minutesText));

		WeakReference<CheckBox> refIgnoreCheckBox = new WeakReference<CheckBox>(
				(CheckBox)findViewById(R.id.ignore_cb));
		ignoreCheckBox = refIgnoreCheckBox;
		ignoreCheckBox.get().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Written on each toggle, and acknowledge later calls Preferences.commit.
				Preferences.putBoolean(getActivity().getApplicationContext(),
						"IgnoreLimitOnlineAlert", isChecked);
			}
		});

		WeakReference<Button> refOkButton = new WeakReference<Button>(
				(Button)findViewById(R.id.ok_btn));
		okButton = refOkButton;
		refOkButton.get().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				acknowledge();
			}
		});
	}

	@Override
	public void onBackdropTap() {
		// Tapping the backdrop acknowledges too, with the same commit and refresh as OK.
		acknowledge();
	}

	@Override
	public boolean shouldAdjustSize() {
		return false;
	}

	@Override
	public int[] getPaneSize() {
		// ポップアップ枠サイズ(正方形)を決定
		int size[] = new int[2];
		size[0] = getResources().getDimensionPixelSize(R.dimen.limit_online_popup_wh);
		// Height copies width, which makes the pane square.
		size[1] = size[0];
		return size;
	}

	// コンテキスト
	private WeakReference<RefreshListener> callback;

	// 内部パーツの参照
	private WeakReference<TextView> limitText;
	private WeakReference<CheckBox> ignoreCheckBox;
	private WeakReference<Button> okButton;
}
