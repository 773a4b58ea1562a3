/*
 * Overlay alert about low free storage, with a checkbox that saves an ignore flag to preferences
 * and an OK button. bind caches the children, fills the title, and wires the checkbox and the OK
 * button. Unlike the version alert, bind does not change the box's visibility, so the layout
 * decides how it starts. show and hide animate the box's alpha and scale over 200 ms and then run
 * the given callback. The OK handler runs at most once per setOkHandler call.
 */
package jp.co.telteno.kakooyo.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Preferences;

/**
 * ストレージ空きなしアラートダイアログ
 */
public class FreeSpaceAlert extends LinearLayout implements View.OnClickListener {

	/**
	 * Context from construction, held weakly and used when writing the ignore flag.
	 */
	private WeakReference<Context> context;
	private WeakReference<LinearLayout> alertBox;
	private WeakReference<TextView> titleText;
	private WeakReference<CheckBox> ignoreCheckBox;
	private WeakReference<Button> okButton;
	private CallbackHolder okHandler;

	public FreeSpaceAlert(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = new WeakReference<>(context);
	}

	public void bind() {
		LinearLayout alertBox = (LinearLayout)findViewById(R.id.alert_box);
		this.alertBox = new WeakReference<>(alertBox);
		TextView titleText = (TextView)findViewById(R.id.title_text);
		this.titleText = new WeakReference<>(titleText);
		// タイトルテキスト設定
		this.titleText.get().setText(String.format(getResources().getString(R.string.alert_title_free_space_form), Integer.valueOf(100)));
		CheckBox ignoreCheckbox = (CheckBox)findViewById(R.id.ignore_cb);
		this.ignoreCheckBox = new WeakReference<>(ignoreCheckbox);
		this.ignoreCheckBox.get().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// チェックボックスの変更を保存
				Preferences.putBoolean(FreeSpaceAlert.this.context.get(), "IgnoreFreeAreaAlert", isChecked);
			}
		});
		Button okButton = (Button)findViewById(R.id.ok_btn);
		this.okButton = new WeakReference<>(okButton);
		this.okButton.get().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cleared after dispatch, so repeated taps run the handler only once.
				if(okHandler != null) {
					okHandler.dispatch();
					okHandler = null;
				}
			}
		});
		// Makes the overlay clickable so taps outside the box are handled here, by the empty
		// onClick, instead of reaching views beneath.
		this.setOnClickListener(this);
	}

	/**
	 * Alpha is set to 0 before starting so the box does not flash at full opacity. It then fades
	 * in and grows from half size in 200 ms, and runs onShown at the end if it is not null.
	 */
	public void show(CallbackHolder onShown) {
		// 表示アニメーション(フェードイン+スケール拡大)
		this.alertBox.get().setVisibility(View.VISIBLE);
		this.alertBox.get().setAlpha(0f);
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f);
		ObjectAnimator scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(alertBox.get(), alpha, scaleX, scaleY);
		scaleAnimation.setDuration(200);
		scaleAnimation.addListener(new AnimationEndCallback(onShown) {
			
			@Override
			public void onAnimationFinished(Animator animation, Object obj) {
				// 終了時の処理
				CallbackHolder callback = (CallbackHolder)obj;
				if(callback != null) {
					callback.dispatch();
				}
			}
		});
		//アニメーション実行
		scaleAnimation.start();
	}

	/**
	 * Fades out and shrinks to half size in 200 ms, then hides the box and runs onHidden if it is
	 * not null.
	 */
	public void hide(CallbackHolder onHidden) {
		// 非表示アニメーション(フェードアウト+スケール縮小)
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.5f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.5f);
		ObjectAnimator scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(alertBox.get(), alpha, scaleX, scaleY);
		scaleAnimation.setDuration(200);
		scaleAnimation.addListener(new AnimationEndCallback(onHidden) {
			
			@Override
			public void onAnimationFinished(Animator animation, Object obj) {
				// INVISIBLE after the fade means the transparent box no longer takes touches.
				alertBox.get().setVisibility(View.INVISIBLE);
				CallbackHolder callback = (CallbackHolder)obj;
				if(callback != null) {
					callback.dispatch();
				}
			}
		});
		//アニメーション実行
		scaleAnimation.start();
	}

	@Override
	public void onClick(View v) {
		// 何もしない
	}

	/**
	 * Replaces any handler that has not run yet; null makes OK do nothing.
	 */
	public void setOkHandler(CallbackHolder okHandler) {
		this.okHandler = okHandler;
	}
}
