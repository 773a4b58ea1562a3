/*
 * Touch callbacks: a boolean accept check per pointer id, and a finish notification.
 */
package jp.co.telteno.kakooyo.popup;

public interface TouchListener
{
	boolean accepts(int pointerId);
	void onFinish();
}
