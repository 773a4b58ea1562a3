/*
 * Moves the pixels of one layer inside sourceRect onto a new bitmap layer drawn at destRect,
 * shifted by offsetX and offsetY, and clears that area of the original layer. It masks by the
 * current selection when one exists. The original surface is copied into savedBitmap first. Step 1
 * wraps that copy as PNG in a PasteLayerAction, naming the new layer as source and the original as
 * target, and pushes it to the undo manager. When the manager's callback lifts step to 3, the
 * layer backup is taken and the action ends. release frees the saved copy.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.graphics.Bitmap;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.command2.PasteLayerAction;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;

public class MoveLayerWithOffset extends CanvasAction {

    public int layerId;
    public FloatRect sourceRect = new FloatRect();
    public FloatRect destRect = new FloatRect();
    public int offsetX;
    public int offsetY;

    /**
     * Copy of the whole source surface taken before the move; it is kept for the undo action and
     * recycled by release.
     */
    private Bitmap savedBitmap;
    /**
     * Index of the layer made in step 0, or 0 when createLayer returned null, in which case step 1
     * ends the action.
     */
    private int newLayerId;

    @Override
    public SerialBuffer serialize() {
        SerialBuffer buffer = newPacket();
        buffer.writeInt(layerId);
        buffer.writeRectF(sourceRect);
        buffer.writeRectF(destRect);
        // Only offsetX is negated on the wire, and deserialize negates it again, so an offsetX of
        // -3 is sent as 3 and restored as -3.
        buffer.writeInt(offsetX * -1);
        buffer.writeInt(offsetY);
        return buildPacket(buffer);
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex){
        super.attach(canvasView, sheetIndex);
        type = 29;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);
        layerId = buffer.readInt();
        sourceRect.set(buffer.readRectF());
        destRect.set(buffer.readRectF());
        offsetX = buffer.readInt() * -1;
        offsetY = buffer.readInt();
        readTrailer(buffer);
    }

    @Override
    public boolean run() {
        switch (step) {
            case 0: {
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet == null) return true;

                Layer layer = sheet.findLayerById(layerId);
                if (layer == null) return true;

                FloatRect srect = sheet.copyToRenderRect(sourceRect);
                srect.snapToPixels(true);

                Bitmap mask = null;
                FloatPoint origin = null;

                if (sheet.selection.hasSelection()) {

                    mask = sheet.selection.previewBitmap;

                    origin = new FloatPoint();
                    // origin is the selection's top-left relative to the snapped source rect:
                    // bounds.left 64 minus srect.left 50 gives 14, so the mask lines up with the
                    // crop.
                    origin.x = sheet.selection.bounds.left - srect.left;
                    origin.y = sheet.selection.bounds.top - srect.top;
                    origin.truncate();
                }

                Bitmap bmp = layer.surface.getBitmap();
                Bitmap dest = KKG.cropWithMask(bmp, srect, mask, origin);

                PropertyBag arg = new PropertyBag();
                arg.putRectF("ly_arg_rect", new FloatRect(0, 0, sheet.viewReso.width, sheet.viewReso.height));
                arg.putInt("ly_arg_id", -1);
                arg.putInt("ly_arg_alpha", layer.alpha);
                arg.putBoolean("ly_arg_active", true);
                arg.putInt("ly_arg_insert", 0);
                arg.putInt("ly_arg_parent_id", 0);
                arg.putPointF("ly_arg_rreso", sheet.renderReso);
                arg.putInt("ly_arg_blend_mode", layer.blendMode.ordinal());

                Layer newLayer = sheet.createLayer(Layer.LayerType.Bitmap, arg);
                if (newLayer != null) {
                    FloatRect drect = sheet.copyToRenderRect(destRect);
                    // The crop is drawn into the new layer's canvas at destRect, shifted by the
                    // stored offsets.
                    SelectionHandles.drawTransformed(newLayer.surface.getCanvas(), dest, drect, offsetX, offsetY, 0xFF);

                    // The copy is taken before clearLayerArea so that the undo data keeps the
                    // pixels the move removes.
                    savedBitmap = layer.surface.copyBitmap(false);
                    sheet.clearLayerArea(layerId, null, false);
                    sheet.drawComposite(null, null);
                    sheet.setClipRect(null);

                    newLayerId = newLayer.layerIndex;
                }

                dest.recycle();
                step++; }
                return false;

            case 1: {
                if (newLayerId == 0) return true;

                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                PasteLayerAction action = new PasteLayerAction();
                action.attach(getCanvas(), sheetIndex);
                action.sourceIndex = newLayerId;
                action.targetIndex = layerId;
                action.bitmapData = new SerialBuffer(KKG.toPng(savedBitmap));

                // step goes to 2 first, and no case handles 2, so calls return false until the
                // callback sets step to 3.
                step++;

                sheet.undoManager.pushAddUndo(action, new CallbackHolder(null){
                    @Override
                    public void handle(Object arg){
                        step++;
                    }});
                } return false;

            case 3: {
                    Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                    sheet.backupLayer(0);

                } return true;
        }

        return false;
    }

    @Override
    public void release() {
        if (savedBitmap != null) {
            savedBitmap.recycle();
            savedBitmap = null;
        }
    }
}
