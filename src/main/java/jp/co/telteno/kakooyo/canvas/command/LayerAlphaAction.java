/*
 * Changes one layer's alpha as a replayable, undoable canvas action. The packet body is the layer
 * id and the new alpha. Step 0 saves the old alpha into an opacity op that is pushed onto the
 * sheet's undo stack. run then returns false until the undo callback advances step to 2, at which
 * point it returns true.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.LayerOpacityOp;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class LayerAlphaAction extends CanvasAction
{
    public int layerId;
    public int alpha;

    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer ret = newPacket();
        ret.writeInt(layerId);
        ret.writeInt(alpha);
        return buildPacket(ret);
    }


    @Override
    public void attach(CanvasView canvas, int sheetIndex)
    {
        super.attach(canvas, sheetIndex);

        type = 5;
    }


    @Override
    public void deserialize(SerialBuffer pkt)
    {
        readHeader(pkt);

        this.layerId = pkt.readInt();
        // The value is read as a raw int and passed to setAlpha without range checks here.
        this.alpha = pkt.readInt();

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
                // A missing sheet or layer finishes the action without changing anything or
                // recording undo.
                if (layer == null) return true;

                int oldAlpha = layer.alpha;
                layer.setAlpha(this.alpha);

                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

                LayerOpacityOp op = new LayerOpacityOp();
                op.attach(getCanvas(), sheetIndex);
                op.cellIndex = layerId;
                // The op is keyed by layer id and holds the pre-change alpha, so undo restores it.
                op.opacity = oldAlpha;

                // Moves to the waiting step 1, and the pushAddUndo callback moves it on to 2.
                ++step;

                sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
                    @Override
                    public void handle(Object value)
                    {
                        ++step;
                    }
                });
            }
            break;

        case 1: // Waiting for reacting
            return false;

        case 2: // Done
            return true;
        }

        return false;
    }
}
