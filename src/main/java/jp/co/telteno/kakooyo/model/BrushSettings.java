package jp.co.telteno.kakooyo.model;

public class BrushSettings {
	/**
	 * Fields start at false and 0, because nothing here sets defaults.
	 */
	public boolean enabled;		// 有効かどうか
	public int strokeColor;		// 線色
	public int strokeWidth;		// 線の太さ
	public int fillColor;		// 描画色
}
