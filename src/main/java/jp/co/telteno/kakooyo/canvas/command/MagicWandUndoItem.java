/*
 * Rebuilds a magic-wand selection from a saved rectangle and an encoded mask image, and records
 * the previous selection for undo. serialize writes the rectangle then the image buffer, and
 * deserialize reads them in the same order. In run, step 0 decodes the mask, traces its outlines
 * and, if any exist, posts an undo entry and adds the strokes; step 1 waits for the undo callback;
 * step 2 redraws the outline and restarts its animation.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.graphics.Bitmap;

import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;

public class MagicWandUndoItem extends CanvasAction {
    public FloatRect selection = new FloatRect();
    public SerialBuffer bitmapData;

    @Override
    public SerialBuffer serialize() {
        SerialBuffer buffer = newPacket();

        buffer.writeRectF(selection);
        buffer.writeBuffer(bitmapData);

        return buildPacket(buffer);
    }

    @Override
    public void attach(CanvasView canvas, int index) {
        super.attach(canvas, index);
        type = 31;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);

        selection.set(buffer.readRectF());
        bitmapData = buffer.readBuffer();

        readTrailer(buffer);
    }

    @Override
    public boolean run() {
        switch (step) {
            case 0:
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet == null) {
                    return true;
                }

                // bounds is the stored rectangle in render coordinates; it places the strokes and
                // limits the preview built below.
                FloatRect bounds = sheet.copyToRenderRect(selection);
                bounds.snapToPixels(true); // 整数位置に補正

                // ビットマップの内容を取得
                Bitmap bitmap = null;
                if (bitmapData != null) {
                    byte[] data = bitmapData.readRemaining();
                    bitmap = KKG.decodeBytes(data, KKG.DecodeMode.Argb4444);
                }

                // No image data, or data that fails to decode, ends the action at once with the
                // selection unchanged.
                if (bitmap == null) {
                    return true;
                }

                List<List<FloatPoint>> paths = getEditor().brushEngine.extractOutlines(bitmap);
                if (paths != null && paths.size() > 0) {
                    // 履歴選択状態を一時的に復帰するので、消しておく
                    sheet.selection.animated = false;

                    step++;
                    RestoreSelectionAction cmd = new RestoreSelectionAction();
                    cmd.attach(getCanvas(), sheetIndex);
                    // Saved here, before addStrokes changes the selection, so the undo entry holds
                    // the state to restore.
                    cmd.selectionData = sheet.selection.save();
                    sheet.undoManager.pushAddUndo(cmd, new CallbackHolder(null) {
                        @Override
                        public void handle(Object object) {
                            step++;
                        }
                    });

                    // The strokes are placed half a pixel in from the bounds' corner; for left 10
                    // and top 4 the origin is (10.5, 4.5).
                    float x = bounds.left + 0.5f;
                    float y = bounds.top + 0.5f;
                    sheet.selection.addStrokes(bounds, paths, x, y);
                    sheet.selection.buildPreview(Selection.SelectMode.Stroke, bounds, bitmap);

                } else {
                    // With no outlines nothing is posted and step never advances, so run finishes
                    // at once; the bitmap is freed on both branches.
                    bitmap.recycle();
                    return true;
                }
                // Recycled only after buildPreview has been given it.
                bitmap.recycle();
                break;

            case 2:
                // Looked up again because step 2 runs in a later call than step 0, and the local
                // from that call is gone.
                sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                sheet.selection.drawOutline(null);
                sheet.setClipRect(null);
                sheet.selection.animated = true;
                return true;
        }

        return false;
    }
}
