/*
 * First tutorial page, whose start button moves on to the second page.
 */
package jp.co.telteno.kakooyo.popup.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class TutorialPage1 extends TutorialPageBase {

	private WeakReference<Button> startButton;

	public TutorialPage1(Context context, AttributeSet attrs) {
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
				// Asks for page index 1 with a forward transition. popup.showPage passes interrupt
				// true to the listener.
				TutorialPage1.this.getPopup().showPage(1, TutorialPopup.PageTransition.Fore);
			}
		});
	}

}
