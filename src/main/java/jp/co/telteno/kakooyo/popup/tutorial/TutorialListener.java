/*
 * Callbacks the tutorial popup and its pages use to change pages, start, and record agreement.
 */
package jp.co.telteno.kakooyo.popup.tutorial;

public interface TutorialListener {

	void showPage(TutorialPopup popup, int pageIndex, TutorialPopup.PageTransition trans, boolean interrupt);
	void onStartPressed();
	void setAgreed(TutorialPopup popup, boolean agreed);
	
}
