package jp.co.telteno.kakooyo.popup;

/**
 * Progress updates as an int, plus prepare and stop notifications.
 */
public interface ProgressListener
{
	void onProgress(int progress);
	void onStop();
	void onPrepare();
}
