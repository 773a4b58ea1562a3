/*
 * Clears a region of a layer before it is transformed, keeping the original pixels for undo. Step
 * 0 captures the region into a LayerPasteOp, pushes that op as the undo, and clears the area with
 * keepAlpha off. run returns false at step 1 and true once the undo callback has moved the step to
 * 2. The packet body is the layer id and the region.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatRect;

public class RegionTransformAction extends CanvasAction
{
    public int layerId;
    public FloatRect region = new FloatRect();


    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer ret = newPacket();
        ret.writeInt(layerId);
        ret.writeRectF(region);

        return buildPacket(ret);
    }


    @Override
    public void attach(CanvasView canvas, int sheetIndex)
    {
        super.attach(canvas, sheetIndex);

        type = 16;
    }


    @Override
    public void deserialize(SerialBuffer pkt)
    {
        readHeader(pkt);

        this.layerId = pkt.readInt();
        this.region.set(pkt.readRectF());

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

                Layer layer = sheet.findLayerById(layerId);
                if (layer == null) return true;

                LayerPasteOp op = new LayerPasteOp();
                op.attach(getCanvas(), sheetIndex);

                FloatRect region_r;
                // An empty region selects the whole layer at render resolution for the capture.
                if (this.region.isEmpty() == false)
                {
                    region_r = sheet.copyToRenderRect(this.region);
                }
                else
                {
                    region_r = new FloatRect(0.0F, 0.0F, sheet.renderReso.width, sheet.renderReso.height);
                }

                // The capture comes before the clear so the undo op holds the untouched pixels.
                op.captureRegion(layerId, layer.surface.getBitmap(), region_r);

                // The pushAddUndo callback takes step from 1 to 2.
                ++step;

                sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
                    @Override
                    public void handle(Object value)
                    {
                        ++step;
                    }
                });


                // The region passes in its original coordinates, and false is passed where
                // RegionClipAction passes its keepAlpha flag.
                sheet.clearLayerArea(layerId, this.region, false);
                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

                break;
            }

        case 1: // Waiting for reacting
            return false;

        case 2: // Done
            return true;
        }



        return false;
    }
}
