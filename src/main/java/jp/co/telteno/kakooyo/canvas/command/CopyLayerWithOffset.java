/*
 * Copies the pixels of one layer inside sourceRect, cut to the current selection mask when there
 * is one, onto a new bitmap layer drawn at destRect with an offset, then records a LayerDelete of
 * that new layer as its undo. Step 0 does the pixel work and stores the new layer's index in
 * newLayerId. Step 1 builds the undo action and hands it to the sheet's undo manager. Step 3 is
 * reached only through that manager's callback and ends the action. serialize and deserialize use
 * the same field order, so a packet round-trips.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.graphics.Bitmap;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;

public class CopyLayerWithOffset extends CanvasAction {

    public int layerId;
    public FloatRect sourceRect = new FloatRect();
    public FloatRect destRect = new FloatRect();
    public int offsetX;
    public int offsetY;

    /**
     * Index of the layer made in step 0; it stays 0 when createLayer returned null, and step 1
     * treats 0 as nothing to undo.
     */
    private int newLayerId;

    @Override
    public SerialBuffer serialize() {
        SerialBuffer buffer = newPacket();
        buffer.writeInt(layerId);
        buffer.writeRectF(sourceRect);
        buffer.writeRectF(destRect);
        // offsetX is sent negated and deserialize negates it back, so an offsetX of 5 is stored as
        // -5 and read as 5; offsetY is written as is.
        buffer.writeInt(offsetX * -1);
        buffer.writeInt(offsetY);
        return buildPacket(buffer);
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex){
        super.attach(canvasView, sheetIndex);
        type = 28;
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

                // With a selection, the mask is its preview bitmap and origin is where the
                // selection's top-left falls inside the snapped source rect: bounds.left 130 and
                // srect.left 100 give origin.x 30.
                if (sheet.selection.hasSelection()) {

                    mask = sheet.selection.previewBitmap;

                    origin = new FloatPoint();
                    origin.x = sheet.selection.bounds.left - srect.left;
                    origin.y = sheet.selection.bounds.top - srect.top;
                    origin.truncate();
                }

                Bitmap bmp = layer.surface.getBitmap();
                Bitmap dest = KKG.cropWithMask(bmp, srect, mask, origin);

                PropertyBag arg = new PropertyBag();
                // The new layer spans the whole view resolution and takes its alpha and blend mode
                // from the source layer.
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
                    SelectionHandles.drawTransformed(newLayer.surface.getCanvas(), dest, drect, offsetX, offsetY, 0xFF);
                    sheet.drawComposite(null, null);
                    sheet.setClipRect(null);

                    newLayerId = newLayer.layerIndex;
                }

                // The cropped bitmap is recycled whether or not a layer was made, because by this
                // point it has either been drawn or has no further use.
                dest.recycle();
                step++; }
                return false;

            case 1: {
                if (newLayerId == 0) return true;

                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                LayerDelete action = new LayerDelete();
                action.attach(getCanvas(), sheetIndex);
                action.indices.add(newLayerId);

                // step moves to 2 before the push, and no case handles 2, so further calls return
                // false until the callback raises step to 3.
                step++;

                sheet.undoManager.pushAddUndo(action, new CallbackHolder(null){
                    @Override
                    public void handle(Object arg){
                        step++;
                    }});
                } return false;

            case 3:
                return true;
        }

        return false;
    }
}
