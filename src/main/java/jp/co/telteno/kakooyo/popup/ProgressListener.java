package jp.co.telteno.kakooyo.popup;

/**
 * Progress updates as an int, plus a stop notification.
 */
public interface ProgressListener
{
	void onProgress(int progress);
	void onStop();
}
