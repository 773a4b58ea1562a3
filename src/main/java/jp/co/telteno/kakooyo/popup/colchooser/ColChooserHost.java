/*
 * Lets chooser widgets apply a paint state, send flag commands and reach the drawing canvas.
 */
package jp.co.telteno.kakooyo.popup.colchooser;

import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.model.PaintState;

public interface ColChooserHost {
	void applyColor(PaintState aColor);
	void sendCommand(int aCommand);
	DrawCanvasView getCanvas();
}
