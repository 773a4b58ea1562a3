/*
 * Shows a local canvas's title in an editable field together with its type label, and sends a
 * rename request to a ResultListener. Rename passes the id of the popup's own CanvasInfo, filled
 * by copyFrom at the end of init, with the edited text to onResult. Close and back both call
 * onReload.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.model.CanvasInfo;

public class LocalCanvasInfoPopup extends PopupBase {
	public LocalCanvasInfoPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Held weakly from init, so events must not arrive before init.
	 */
	private ResultListener getCallback() {
		return callback.get();
	}

	@Override
	public void onBackKey() {
		// onBackKey reloads, the same as pressing the close button.
		getCallback().onReload();
	}

	public void init(ViewBase base, ResultListener callback, final CanvasInfo canvasInfo) {
		attach(base);

		popupType = PopupCtrl.PopupType.LocalCanvasInfo;

		this.callback = new WeakReference<ResultListener>(callback);

		ImageButton cb = (ImageButton)findViewById(R.id.close_btn);
		cb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCallback().onReload();
			}
		});

		EditText editPhone = (EditText)findViewById(R.id.title_edit);
		titleEdit = new WeakReference<EditText>(editPhone);
		titleEdit.get().setText(canvasInfo.title);

		TextView typeText = (TextView)findViewById(R.id.canvas_type_text);
		canvasTypeView = new WeakReference<TextView>(typeText);
		// typeId is used as an index into CanvasType.values(), so it must run from 0 to the number
		// of types minus one, or this throws ArrayIndexOutOfBoundsException.
		canvasTypeView.get().setText(CanvasInfo.CanvasType.values()[canvasInfo.typeId].labelResId);

		Button btn = (Button)findViewById(R.id.rename_btn);
		renameButton = new WeakReference<Button>(btn);
		renameButton.get().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String newTitle = titleEdit.get().getText().toString();
				// The id is read from the popup's field when the button is clicked, and the text
				// is sent as typed, even when empty.
				getCallback().onResult(LocalCanvasInfoPopup.this.canvasInfo.id, newTitle);
			}
		});

		// Running this after the listener is set is enough, because the id is read only on click.
		this.canvasInfo.copyFrom(canvasInfo);
	}

	// コンテキストデータ
	private WeakReference<ResultListener> callback;
	/**
	 * Created with the popup so that copyFrom in init always has an object to fill.
	 */
	private CanvasInfo canvasInfo = new CanvasInfo();

	// 内部パーツの参照
	private WeakReference<EditText> titleEdit;
	private WeakReference<TextView> canvasTypeView;
	private WeakReference<Button> renameButton;
}
