/*
 * Login outcome callbacks: close, success with a PropertyBag of results, or failure, each handing
 * back a CallbackHolder tag.
 */
package jp.co.telteno.kakooyo.popup;

import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;

public interface LoginCallback
{
	void onClose(CallbackHolder tag);
	void onLoginSucceeded(PropertyBag result, CallbackHolder tag);
	void onLoginFailed(CallbackHolder tag);
}
