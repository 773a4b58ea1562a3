/*
 * A single no-argument callback, onOpen.
 */
package jp.co.telteno.kakooyo.popup;

public interface OpenListener
{
	void onOpen();
}
