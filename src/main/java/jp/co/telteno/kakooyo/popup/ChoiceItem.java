/*
 * Clickable row with a check icon and a text label that reports taps to a ChoiceListener.
 * setListener does all the binding: it stores the listener weakly, finds both child views and
 * registers the row as its own click handler. Until it runs, clicks are not handled, and
 * setChecked and setText do nothing because their view references are still null.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class ChoiceItem extends LinearLayout implements View.OnClickListener {

	/** 選択の通知先 */
	private WeakReference<ChoiceListener> listener;

	/** チェックアイコン */
	private WeakReference<ImageView> checkIcon;

	/** 選択肢テキスト */
	private WeakReference<TextView> textView;


	public ChoiceItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListener(ChoiceListener listener) {
		
		this.listener = new WeakReference<>(listener);
		
	    ImageView icon = (ImageView)findViewById(R.id.check_icon);
	    checkIcon = new WeakReference<>(icon);

		TextView text = (TextView)findViewById(R.id.choice_text);
	    textView = new WeakReference<>(text);
		
		setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		if (listener != null) {
			
			// Passes the row itself so the listener can read its tag.
			listener.get().onChoice(this);
		}
	}
	
	
	public void setChecked(boolean checked) {
		
		if (checkIcon != null) {
			
			// INVISIBLE rather than GONE keeps the icon's space, so the text does not shift when
			// the check moves between rows.
			checkIcon.get().setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
		}
	}

	
	public void setText(String text) {
		
		if (textView != null) {
			
			textView.get().setText(text);
		}
	}
}
