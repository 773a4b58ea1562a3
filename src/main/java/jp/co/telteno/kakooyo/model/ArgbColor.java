/*
 * Mutable colour with each ARGB channel in its own int, converting to and from Android's packed
 * 32-bit layout: alpha in the top byte, then red, green and blue.
 */
package jp.co.telteno.kakooyo.model;

/**
 * Aを持つカラー
 * Android標準のArgbは0-255の整数値なのでそれに依存
 *
 */
public class ArgbColor {
	public int red;
	public int green;
	public int blue;
	public int alpha;
	
	public void set(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
	
	public void setRgbAlpha(RgbColor rgb, int alpha) {
		red = rgb.red;
		green = rgb.green;
		blue = rgb.blue;
		this.alpha = alpha;
	}
	
	public void set(ArgbColor dataToCopy) {
		red = dataToCopy.red;
		green = dataToCopy.green;
		blue = dataToCopy.blue;
		alpha = dataToCopy.alpha;
	}

	public int toArgb() {
		// Channels are expected in 0–255; for example alpha 255, red 16, green 0, blue 1 packs to
		// 0xFF100001. A larger value would overlap the neighbouring channel's bits.
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}
	
	
	public ArgbColor() {
	}
	
	public ArgbColor(int red, int green, int blue, int alpha) {
		super();
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
	
	/**
	 * Android標準のパックした色
	 * @param argbColor
	 */
	public ArgbColor(int argbColor) {
		super();
		// Each channel is shifted down and masked to 0–255, so a negative packed int (alpha 128 or
		// more) still yields positive components.
		red = (argbColor >> 16) & 0xff;
		green = (argbColor >> 8) & 0xff;
		blue = argbColor & 0xff;
		alpha = (argbColor >> 24) & 0xff;
	}

	/**
	 * RGB + Alphaから初期化
	 * @param rgb
	 * @param alpha
	 */
	public ArgbColor(RgbColor rgb, int alpha) {
		super();
		red = rgb.red;
		green = rgb.green;
		blue = rgb.blue;
		this.alpha = alpha;
	}
	
	@Override
	public String toString() {
		// Alpha is printed first, for example "255,16,0,1".
		return String.format("%d,%d,%d,%d", alpha, red, green, blue);
	}
}
