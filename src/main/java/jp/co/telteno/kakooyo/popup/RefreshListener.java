/*
 * A single no-argument callback, onRefresh.
 */
package jp.co.telteno.kakooyo.popup;

public interface RefreshListener
{
	void onRefresh();
}
