/*
 * Single callback for announcing that the chosen color has changed.
 */
package jp.co.telteno.kakooyo.popup.colchooser;

public interface ColChooserListener {
	void onColorChanged();
}
