/*
 * Two no-argument callbacks, onHide and onShow.
 */
package jp.co.telteno.kakooyo.popup;

public interface VisibilityListener
{
	void onHide();
	void onShow();
}
