/*
 * Full-screen overlay holding a version warning box with an optional title and body, a button that
 * opens the app's store page, and an OK button. bind must be called first: it looks up the child
 * views, fills or hides the two texts, wires both buttons and leaves the box invisible. show and
 * hide then animate the box's alpha and scale over 200 ms and run the given callback when the
 * animation ends. The OK handler set through setOkHandler runs at most once per setting, because
 * the OK button clears it after dispatching.
 */
package jp.co.telteno.kakooyo.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;

/**
 * アプリバージョン警告クラス
 */
public class AppVerAlert extends LinearLayout implements View.OnClickListener {

	/**
	 * Callback for the OK button; it is set to null right after it runs, so further taps do
	 * nothing until setOkHandler is called again.
	 */
	private CallbackHolder okHandler;

	/**
	 * Held weakly and used only as the context that starts the store intent.
	 */
	private WeakReference<Activity> activity;
	private WeakReference<LinearLayout> alertBox;
	private WeakReference<TextView> titleText;
	private WeakReference<TextView> bodyText;
	private WeakReference<Button> storeButton;
	private WeakReference<Button> okButton;

	public AppVerAlert(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(Activity activity, String title, String body) {
		this.activity = new WeakReference<>(activity);

		// Children are looked up by id inside this layout, so bind needs the layout's children to
		// be inflated already.
		LinearLayout alertBox = (LinearLayout)findViewById(R.id.alert_box);
		this.alertBox = new WeakReference<>(alertBox);

		TextView titleText = (TextView)findViewById(R.id.title_text);
		this.titleText = new WeakReference<>(titleText);
		// A null title or body sets that text view to GONE, so it takes no space in the box
		// instead of showing empty.
		if(title != null) {
			this.titleText.get().setText(title);
		}else {
			this.titleText.get().setVisibility(View.GONE);
		}
		TextView bodyText = (TextView)findViewById(R.id.body_text);
		this.bodyText = new WeakReference<>(bodyText);
		if(body != null) {
			this.bodyText.get().setText(body);
		}else {
			this.bodyText.get().setVisibility(View.GONE);
		}

		Button storeButton = (Button)findViewById(R.id.store_btn);
		this.storeButton = new WeakReference<>(storeButton);
		this.storeButton.get().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ストアを開く
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.telteno.kakooyo")); //パッケージ名を指定する
				// Any exception from startActivity, for example when no installed app handles the
				// market URI, is dropped and the tap has no effect.
				try {
					AppVerAlert.this.activity.get().startActivity(intent);
				} catch (Exception e) { }
			}
		});

		Button okButton = (Button)findViewById(R.id.ok_btn);
		this.okButton = new WeakReference<>(okButton);
		this.okButton.get().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(okHandler != null) {
					okHandler.dispatch();
					okHandler = null;
				}
			}
		});

		// INVISIBLE keeps the box's layout size but does not draw it until show animates it in.
		this.alertBox.get().setVisibility(View.INVISIBLE);
		// Setting a click listener makes this full-size layout clickable, so taps outside the box
		// are handled here by the empty onClick rather than reaching views beneath.
		this.setOnClickListener(this);
	}

	/**
	 * Sets alpha to 0 before starting, so the box does not flash at full opacity. The animation
	 * fades from 0 to 1 and scales from half to full size in 200 ms. onShown is handed to
	 * AnimationEndCallback and read back as obj in onAnimationFinished; a null callback means
	 * nothing runs.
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
	 * Reverse of show: fades from 1 to 0 and shrinks to half size in 200 ms, then hides the box
	 * and runs onHidden if it is not null.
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
				// An INVISIBLE view gets no touches, while a view that is merely transparent still
				// would.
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
	public void setOkHandler(CallbackHolder callback) {
		okHandler = callback;
	}

}
