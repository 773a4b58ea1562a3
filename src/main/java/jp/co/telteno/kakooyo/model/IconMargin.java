/*
 * Holds four per-side pixel margins, set all at once by the four-argument constructor or taken
 * from another instance by copyFrom.
 */
package jp.co.telteno.kakooyo.model;

/**
 * Margins of an icon in pixels, one per side.
 */
public class IconMargin {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public IconMargin() {
		super();
	}

	public IconMargin(int left, int top, int right, int bottom) {
		super();
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * dataToCopy must not be null; the four ints are copied, so later changes to either object
	 * leave the other unchanged.
	 */
	public void copyFrom(IconMargin dataToCopy) {
		left = dataToCopy.left;
		top = dataToCopy.top;
		right = dataToCopy.right;
		bottom = dataToCopy.bottom;
	}
}
