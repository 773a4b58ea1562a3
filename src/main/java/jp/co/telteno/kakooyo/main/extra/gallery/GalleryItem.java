/*
 * Describes one gallery canvas by file path, title, date, canvas size and index; copyFrom copies
 * each field, the size through canvas.set.
 */
package jp.co.telteno.kakooyo.main.extra.gallery;

import jp.co.telteno.kakooyo.model.FloatSize;

/**
 *	GalleryItem
 */
public class GalleryItem {
	public String path;

	/* Title */
	public String title;

	public String date;

	public FloatSize canvas = new FloatSize();

	public int index;

	public void copyFrom( GalleryItem other ) {
		title = other.title;
		canvas.set( other.canvas );
		index = other.index;
		path = other.path;
		date = other.date;
	}
}
