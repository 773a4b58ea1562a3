/*
 * Holds one drawable stamp element: its bitmap, placement, visibility, opacity, stacking order and
 * material category.
 */
package jp.co.telteno.kakooyo.model;

import android.graphics.Bitmap;

//
// スタンプの項目
//

public class StampItem {
    public FloatRect bounds = new FloatRect();
    public FloatRect offset = new FloatRect();
    public Bitmap bitmap;
    public String itemName;
    public boolean visible;
    public int left, top;
    public int alpha = 255;
    public int zIndex;

    // 項目の種類
    public MaterialLoader.Category category;

    /**
     * Nulls the field after recycling so a second call does nothing.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
