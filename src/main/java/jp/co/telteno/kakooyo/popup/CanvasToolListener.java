/*
 * Canvas tool callbacks: a blend-mode gesture hook that returns a boolean, and a close
 * notification.
 */
package jp.co.telteno.kakooyo.popup;

import jp.co.telteno.kakooyo.canvas.layer.Layer;

public interface CanvasToolListener
{
	boolean onGesture(Layer.BlendMode blendMode);
	void onBlendModeClose();
}
