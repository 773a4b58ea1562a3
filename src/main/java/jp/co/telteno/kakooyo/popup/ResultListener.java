/*
 * Callbacks for a reload request and for an action with its result string.
 */
package jp.co.telteno.kakooyo.popup;

public interface ResultListener
{
	void onReload();
	void onResult(String action, String result);
}
