/*
 * Start and end notifications plus an isBusy query.
 */
package jp.co.telteno.kakooyo.popup;

public interface SelectionListener 
{
	void onStart();
	void onEnd();
	boolean isBusy();
}
