/*
 * Input box callbacks: one result call that takes a type, text, changed flag and extra string and
 * returns a boolean, and one cancel call.
 */
package jp.co.telteno.kakooyo.popup;

public interface InputBoxListener 
{
	boolean onInputBoxResult(InputBoxPopup.InputBoxType inputBoxType, String result, boolean hasChanged, String extra);
	void onCancelInput();
}
