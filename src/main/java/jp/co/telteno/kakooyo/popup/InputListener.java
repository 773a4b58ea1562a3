/*
 * Input callbacks: a result id with its CallbackHolder tag, plus confirm and cancel notifications.
 */
package jp.co.telteno.kakooyo.popup;

import jp.co.telteno.kakooyo.lib.CallbackHolder;

public interface InputListener
{
	void onInput(String resultId, CallbackHolder tag);
	void onConfirm();
	void onCancel();
}
