/*
 * Panel showing a message and an optional action button for the current Reason, or hiding itself
 * for None. bindViews must run once first to cache the text and button and wire the button.
 * Callers then use setReason followed by refresh, since setReason alone changes nothing on screen.
 * A button tap reports the reason current at tap time to the listener set through setErrReasonIF.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

/**
 * エラー理由ビュー
 */
public class ErrReasonView extends LinearLayout {

	/** 状態 */
	public enum Reason {
		/** なし */
		None,
		/** オンライン取得データなし */
		OnlineListEmpty,
		/** ローカルデータなし */
		LocalListEmpty,
		/** ネットワーク未接続 */
		Disconnect,
		/** 検索結果なし */
		Search,
		/** アプリバージョンエラー */
		AppVer,
		/** ユーザプロフィル取得データなし */
		UserProfListEmpty,
		/** ユーザプロフィル取得エラー */
		UserProfListError,
		/** メンテナンス */
		Maintenance
	}
	/** 現在の状態 */
	public Reason reason;

	/** エラー状態リスナー */
	private ErrReasonListener reasonListener;

	/**
	 * Filled only by bindViews; refresh dereferences both, so bindViews has to run before it.
	 */
	private WeakReference<TextView> reasonText;
	private WeakReference<Button> reasonButton;

	public ErrReasonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.reason = Reason.None;
	}

	public void bindViews() {
		// 各種コントロールを検索して保持しておく
		TextView textView = (TextView)findViewById(R.id.reason_text);
		this.reasonText = new WeakReference<>(textView);
		Button button = (Button)findViewById(R.id.reason_btn);
		this.reasonButton = new WeakReference<>(button);
		this.reasonButton.get().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ボタンがタップされたときの処理を実行
				if(reasonListener != null) {
					// Reads the field at tap time, so after a later setReason the same button
					// reports the new reason.
					reasonListener.onReasonSelected(reason);
				}
			}
		});
	}

	public void refresh() {
		// 現在保持している状態に応じて表示を更新する
		TextView textView = this.reasonText.get();
		Button button = this.reasonButton.get();
		// Each case makes the panel VISIBLE and sets its message, then hides the button or shows
		// it with a label. OnlineListEmpty and LocalListEmpty share a message, but only the online
		// case offers a button.
		switch(this.reason) {
		case OnlineListEmpty:
			// オンライン取得データなし
			this.setVisibility(View.VISIBLE);
			textView.setText(R.string.err_reason_body_empty);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.label_update_u);
			break;
		case LocalListEmpty:
			// ローカルデータなし
			this.setVisibility(View.VISIBLE);
			textView.setText(R.string.err_reason_body_empty);
			button.setVisibility(View.GONE);
			break;
		case Disconnect:
			// ネットワーク未接続
			this.setVisibility(View.VISIBLE);
			textView.setText(R.string.err_reason_body_disconnect);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.label_reload_u);
			break;
		case Search:
			// 検索結果なし
			this.setVisibility(View.VISIBLE);
			textView.setText(R.string.err_reason_body_search);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.label_clr_search_u);
			break;
		case AppVer:
			// アプリバージョンエラー
			this.setVisibility(View.VISIBLE);
			textView.setText(R.string.err_reason_body_appver);
			button.setVisibility(View.GONE);
			break;
		case UserProfListEmpty:
			// ユーザプロフィル取得データなし
			this.setVisibility(View.VISIBLE);
			textView.setText(R.string.err_reason_body_empty_userprof);
			button.setVisibility(View.GONE);
			break;
		case UserProfListError:
			// ユーザプロフィル取得エラー
			this.setVisibility(View.VISIBLE);
			textView.setText(R.string.err_reason_body_fail_userprof);
			button.setVisibility(View.GONE);
			break;
		case Maintenance:
			// メンテナンス
			this.setVisibility(View.VISIBLE);
			textView.setText(R.string.err_reason_body_maintenance);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.label_to_official_twitter);
			break;
		// None lands here and hides the whole panel; the text and button keep their last contents
		// until the next visible refresh.
		default:
			this.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Held strongly, unlike the child views; null stops button taps from being reported.
	 */
	public void setErrReasonIF(ErrReasonListener iface) {
		// エラー状態リスナーを設定する
		this.reasonListener = iface;
	}

	/**
	 * Only stores the value; call refresh to show it.
	 */
	public void setReason(Reason reason) {
		// 状態を設定する
		this.reason = reason;
	}

}
