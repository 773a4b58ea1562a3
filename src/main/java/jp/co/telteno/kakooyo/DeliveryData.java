/*
 * Serializable bundle that one activity puts into an intent under the "Delivery" extra and
 * ActivityBase reads back. It carries the canvas, user, sharing and relaunch details between
 * screens.
 */
package jp.co.telteno.kakooyo;

import java.io.Serializable;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.main.SavedState;
import jp.co.telteno.kakooyo.model.StateRecord;

/**
 * アクティビティ遷移時の受け渡しクラス
 */
public class DeliveryData implements Serializable
{
	public String canvasId = null;
	/**
	 * Defaults to PlayPast, so a delivery with no mode set opens CanvasActivity with the play
	 * layout.
	 */
	public CanvasView.CanvasMode mode = CanvasView.CanvasMode.PlayPast;
	public String canvasName = null;
	public String message = null;
	public CanvasView.CanvasMode previousMode = CanvasView.CanvasMode.PlayPast;
	/**
	 * savedState and state are serialized along with the rest, so their types must be Serializable
	 * for the extra to be written.
	 */
	public SavedState savedState;
	public String tag = null;
	public String userName = null;

	public String userId = null;
	public String userRef;
	public StateRecord state;
	
	public String titleText;
	public String subtitle;
	public String shareUrl;
	
	public String createTicket = null;
	public String canvasJs = null;
	public String initialSetLayersJs = null;
	public String onlineCanvasId = null;
	
	/**
	 * Set by CanvasView's closer for a relaunch and handed to the next MainActivity, which opens
	 * that canvas.
	 */
	public String relaunchCanvasId = null;
	/**
	 * Null means no relaunch mode was set.
	 */
	public CanvasView.CanvasMode relaunchCanvasMode = null;
	public String relaunchCanvasJs = null;
	public String relaunchInitialSetLayersJs = null;
	
}
