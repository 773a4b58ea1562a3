/*
 * Collects a length-limited piece of text, with a title and a cap taken from InputBoxType, and
 * hands it to an InputBoxListener. init picks the phone or tablet edit field, hides the other one,
 * prefills the field with prefix, and wires a text watcher that keeps the remaining-character
 * counter and the send button's enabled state in step with the text. Send passes the type, the
 * text, the checkbox state and extra to onInputBoxResult, and disables the field when that returns
 * true. The checkbox adds or strips prefix, although init leaves it invisible. Close and back both
 * call onCancelInput.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;

public class InputBoxPopup extends PopupBase {

	public InputBoxPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private InputBoxListener getCallback() {
		return callback.get();
	}

	@Override
	public void onBackKey() {
		// onBackKey cancels the input, the same as pressing the close button.
		getCallback().onCancelInput();
	}

	/**
	 * Must run before any event; extra is never read here and is only passed through to
	 * onInputBoxResult.
	 */
	public void init(ViewBase base, InputBoxListener callback, InputBoxType boxType, String prefix, String extra) {
		attach(base);

		popupType = PopupCtrl.PopupType.InputBox;

		this.callback = new WeakReference<InputBoxListener>(callback);
		this.boxType = boxType;
		this.prefix = prefix;
		this.extra = extra;

		WeakReference<TextView> refTitleView = new WeakReference<TextView>(
				(TextView)findViewById(R.id.title_text));
		titleView = refTitleView;
		titleView.get().setText(boxType.labelRes);

		WeakReference<ImageButton> refCloseButton = new WeakReference<ImageButton>(
				(ImageButton)findViewById(R.id.close_btn));
		closeButton = refCloseButton;
		refCloseButton.get().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCallback().onCancelInput();
			}
		});

		WeakReference<CheckBox> refTweetCheckBox = new WeakReference<CheckBox>(
				(CheckBox)findViewById(R.id.tweet_cb));
		tweetCheckBox = refTweetCheckBox;
		tweetCheckBox.get().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String newString = editField.get().getText().toString();
				if (!isChecked) {
					// Unchecking removes every occurrence of prefix, not just a leading one, while
					// checking puts a single prefix back at the front.
					if (newString.indexOf(InputBoxPopup.this.prefix) != -1) {
						newString = newString.replace(InputBoxPopup.this.prefix, "");
					}
				}
				else {
					newString = InputBoxPopup.this.prefix + newString;
				}
				editField.get().setText(newString);
				// Moves the cursor to the end of the rewritten text.
				editField.get().setSelection(newString.length());
			}
		});

		WeakReference<TextView> refRemainCounter = new WeakReference<TextView>(
				(TextView)findViewById(R.id.remain_text));
		remainCounter = refRemainCounter;
		WeakReference<Button> refSendButton = new WeakReference<Button>(
				(Button)findViewById(R.id.send_btn));
		sendButton = refSendButton;
		sendButton.get().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = editField.get().getText().toString();
				boolean tweet = tweetCheckBox.get().isChecked();
				if (getCallback().onInputBoxResult(
						InputBoxPopup.this.boxType, str, tweet, InputBoxPopup.this.extra)) {
					// The field is disabled only when the listener accepts the result; after false
					// the user can edit and send again.
					editField.get().setEnabled(false);
				}
			}
		});

		// The layout holds both fields, but only the one chosen by isPad is used, and the other is
		// hidden.
		EditText editPhone = (EditText)findViewById(R.id.body_edit_phone);
		EditText editPad = (EditText)findViewById(R.id.body_edit_pad);
		if (!getActivity().isPad) {
			// スマフォの場合
			editPad.setVisibility(View.GONE);
			editField = new WeakReference<EditText>(editPhone);
		}
		else {
			editPhone.setVisibility(View.GONE);
			editField = new WeakReference<EditText>(editPad);
		}

		// 文字数制限付へ
		editField.get().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// With Comment, capped at 140: 150 characters give -10 and disable send; 3 give
				// 137 and enable it; empty text gives 140, which also disables send, because
				// remain must be below maxLength.
				int remain = InputBoxPopup.this.boxType.maxLength - s.length();
				remainCounter.get().setText( String.valueOf(remain) );
				sendButton.get().setEnabled(remain >= 0 && remain < InputBoxPopup.this.boxType.maxLength);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// A prefix alone counts toward the limit, so with prefix "ab" the counter starts at
		// maxLength - 2 and send is already enabled.
		if (this.prefix != null) {
			editField.get().setText(this.prefix);
			editField.get().setSelection(this.prefix.length());
		}
		else {
			// Setting empty text still fires the watcher, which shows maxLength and disables send.
			editField.get().setText("");
		}

		tweetCheckBox.get().setVisibility(View.INVISIBLE);
	}

	@Override
	public void setPaneClickable(boolean disable) {
		// super gets the same flag; when it is true the soft keyboard is also shown for the active
		// edit field.
		super.setPaneClickable(disable);
		if (disable) {
			getViewBase().showKeyboard(editField.get());
		}
	}

	@Override
	public int[] getPaneSize() {
		int size[] = new int[2];
		if (!getActivity().isPad) {
			// スマフォの場合は画面いっぱい
			size[0] = -1;
			size[1] = -1;
		}
		else {
			Resources res = getResources();
			size[0] = res.getDimensionPixelSize(R.dimen.inp_box_w);
			size[1] = res.getDimensionPixelSize(R.dimen.inp_box_h);
		}
		return size;
	}

	@Override
	public boolean shouldAdjustSize() {
		return false;
	}

	/**
	 * labelRes is the title string, and maxLength caps the text counted by the watcher: 110 for
	 * GifTweet and 140 for the others.
	 */
	public static enum InputBoxType {
		Comment	(R.string.label_comment, 140),
		Chat	(R.string.label_message, 140),
		GifTweet(R.string.label_tweet, 110);

		InputBoxType(int labelRes, int maxLength) {
			this.labelRes = labelRes;
			this.maxLength = maxLength;
		}
		public int labelRes;
		public int maxLength;
	}

	// コンテキスト
	private WeakReference<InputBoxListener> callback;
	private InputBoxType boxType;
	private String prefix;
	private String extra;

	// 内部パーツの参照
	private WeakReference<ImageButton> closeButton;
	private WeakReference<TextView> titleView;
	private WeakReference<EditText> editField;
	private WeakReference<CheckBox> tweetCheckBox;
	private WeakReference<TextView> remainCounter;
	private WeakReference<Button> sendButton;
}
