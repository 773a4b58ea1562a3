/*
 * Shows agreement text read from the app's assets, with a close button that reports that the user
 * did not agree. bind must be called after inflation with a popup whose activity is available.
 */
package jp.co.telteno.kakooyo.popup.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;

public class TutorialAgreement extends LinearLayout {

	private WeakReference<TutorialPopup> popupRef;
	private WeakReference<TextView> textView;

	public TutorialAgreement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private TutorialPopup getPopup() {
		return popupRef.get();
	}
	
	public void bind(TutorialPopup popup) {
		this.popupRef = new WeakReference<TutorialPopup>(popup);
		
		TextView tv = (TextView)this.findViewById(R.id.agree_text);
		this.textView = new WeakReference<TextView>(tv);
		
		ImageButton closeBtn = (ImageButton)this.findViewById(R.id.close_btn);
		// Closing reports setAgreed(popup, false) to the popup's listener; this view does not
		// close itself.
		closeBtn.setOnClickListener(new OnClickListener() {public void onClick(View v) { TutorialAgreement.this.getPopup().getListener().setAgreed(getPopup(), false); }});
		
		Context ac = this.getPopup().getActivity().getApplicationContext();
		// The text is read from text/agreement.txt in assets through the application context, then
		// shown in agree_text.
		String text = Utils.readAssetText(ac, "text/agreement.txt");
		
		this.textView.get().setText(text);
	}
	
}
