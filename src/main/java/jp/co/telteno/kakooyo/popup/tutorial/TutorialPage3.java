/*
 * Third tutorial page, which uses only the base class's shared tap and fling navigation.
 */
package jp.co.telteno.kakooyo.popup.tutorial;

import android.content.Context;
import android.util.AttributeSet;

public class TutorialPage3 extends TutorialPageBase {

	public TutorialPage3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
