/*
 * A key handler that takes a key code and returns a boolean, plus a dismiss notification.
 */
package jp.co.telteno.kakooyo.popup;

public interface KeyActionListener
{
	boolean handleKey(int keycode);

	void onDismiss();
}
