/*
 * Groups a layer bitmap, a preview bitmap and a brush setting for one canvas. recycleBitmaps
 * recycles whichever bitmaps are present and nulls both fields, so a second call does nothing.
 */
package jp.co.telteno.kakooyo.model;

import android.graphics.Bitmap;

/**
 * カンバスのビットマップとブラシ設定
 */
public class CanvasBitmaps {

    /** レイヤービットマップ */
    public Bitmap layerBitmap;

    /** プレビュー用ビットマップ */
    public Bitmap previewBitmap;

    /** ブラシ設定 */
    public BrushSettings3 brush = new BrushSettings3();

    /**
     * プレビューとレイヤー保持のビットマップを解放します。
     */
    public void recycleBitmaps() {
        if (layerBitmap != null) {
            layerBitmap.recycle();
            layerBitmap = null;
        }

        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

}
