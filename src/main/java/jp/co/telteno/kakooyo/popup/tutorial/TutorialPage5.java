/*
 * Final tutorial page, with a start button and an agree button that both report to the popup's
 * listener. Tap and fling come from the base class, which never moves forward from this page.
 * Neither button changes pages here; what happens next is up to the listener.
 */
package jp.co.telteno.kakooyo.popup.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class TutorialPage5 extends TutorialPageBase {

	private WeakReference<Button> startButton;
	private WeakReference<Button> agreeButton;

	public TutorialPage5(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void bind(TutorialPopup popup, int pageIndex) {
		super.bind(popup, pageIndex);
		
		Button button = (Button)this.findViewById(R.id.start_btn);
		this.startButton = new WeakReference<Button>(button);
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start reports onStartPressed without passing the popup.
				TutorialPage5.this.getPopup().getListener().onStartPressed();
			}
		});
		
		button = (Button)this.findViewById(R.id.agree_btn);
		this.agreeButton = new WeakReference<Button>(button);
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Agree reports setAgreed(popup, true), the counterpart of the agreement view's
				// close button, which sends false.
				TutorialPage5.this.getPopup().getListener().setAgreed(getPopup(), true);
			}
		});
	}

}
