/*
 * Copies an area of a layer into a newly created bitmap layer, placing it at a destination rect,
 * and records the new layer's deletion as the undo. Step 0 crops the source, masking it by the
 * selection if there is one, and draws the result into the new layer. Step 1 pushes a LayerDelete
 * for that layer. The action then waits at step 2, where no case matches and run returns false,
 * until the undo callback sets step 3.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.graphics.Bitmap;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;

public class RasterizeAction extends CanvasAction
{
    public int layerId;
    public FloatRect srcRect = new FloatRect();
    public FloatRect dstRect = new FloatRect();
    /**
     * Layer index of the created layer. It stays 0 if creation failed, and step 1 treats 0 as
     * "nothing to undo".
     */
    private int resultId;


    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer ret = newPacket();
        ret.writeInt(layerId);
        ret.writeRectF(srcRect);
        ret.writeRectF(dstRect);
        return buildPacket(ret);
    }


    @Override
    public void attach(CanvasView canvas, int sheetIndex)
    {
        super.attach(canvas, sheetIndex);

        type = 17;
    }


    @Override
    public void deserialize(SerialBuffer pkt)
    {
        readHeader(pkt);

        this.layerId = pkt.readInt();
        this.srcRect.set(pkt.readRectF());
        this.dstRect.set(pkt.readRectF());

        readTrailer(pkt);
    }


    @Override
    public boolean run()
    {
        switch (this.step)
        {
        case 0:
            {
                final Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet == null) return true;
                Layer layer = sheet.findLayerById(this.layerId);
                if (layer == null) return true;

                FloatRect src_r = sheet.copyToRenderRect(this.srcRect);
                // Source coordinates are converted to render space and snapped to whole pixels
                // before cropping.
                src_r.snapToPixels(true);

                Bitmap selBitmap = null;
                FloatPoint offset = null;

                if (sheet.selection.hasSelection())
                {
                    selBitmap = sheet.selection.previewBitmap;

                    offset = new FloatPoint();
                    // The mask offset is the selection's origin relative to the crop origin. For
                    // example, bounds (150, 80) and src_r (100, 50) give (50, 30).
                    offset.x = sheet.selection.bounds.left - src_r.left;
                    offset.y = sheet.selection.bounds.top - src_r.top;
                    offset.truncate();
                }

                Bitmap cropped = KKG.cropWithMask(
                    layer.surface.getBitmap(), src_r, selBitmap, offset);


                {
                    PropertyBag args = new PropertyBag();
                    // The new layer spans the full view resolution, and copies the source layer's
                    // alpha and blend mode. The other argument values are passed as given.
                    args.putRectF("ly_arg_rect", new FloatRect(0.0F, 0.0F, sheet.viewReso.width, sheet.viewReso.height));
                    args.putInt("ly_arg_id", -1);
                    args.putInt("ly_arg_alpha", layer.alpha);
                    args.putBoolean("ly_arg_active", true);
                    args.putInt("ly_arg_insert", 0);
                    args.putInt("ly_arg_parent_id", 0);
                    args.putObject("ly_arg_rreso", sheet.renderReso);
                    args.putInt("ly_arg_blend_mode", layer.blendMode.ordinal());

                    Layer newLayer = sheet.createLayer(Layer.LayerType.Bitmap, args);
                    if (newLayer != null)
                    {
                        FloatRect dstRect_r = sheet.copyToRenderRect(this.dstRect);

                        // The crop is drawn into the new layer's canvas, scaled into the
                        // destination rect converted to render space.
                        SelectionHandles.drawTransformed(
                            newLayer.surface.getCanvas(), cropped, dstRect_r, 0, 0, 255);

                        sheet.drawComposite(null, null);
                        sheet.setClipRect(null);

                        this.resultId = newLayer.layerIndex;
                    }
                }

                // The cropped bitmap is recycled whether or not the layer was created, so it must
                // not be used after this line.
                cropped.recycle();

                ++step;
            }
            break;

        case 1:
            // If no layer was created, the action ends here without an undo entry.
            if (this.resultId != 0)
            {
                final Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);

                LayerDelete op = new LayerDelete();
                op.attach(getCanvas(), sheetIndex);
                // Undoing the rasterize deletes the layer this action added.
                op.indices.add(this.resultId);

                // Step becomes 2, which has no case and keeps run returning false, and the
                // callback raises it to 3.
                ++step;

                sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
                    @Override
                    public void handle(Object value)
                    {
                        ++step;
                    }
                });

                break;
            }
            else
            {
                return true;
            }

        case 3: // Done
            return true;
        }


        return false;
    }
}
