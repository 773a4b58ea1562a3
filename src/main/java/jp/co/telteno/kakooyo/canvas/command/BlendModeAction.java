/*
 * Sets one layer's blend mode as a replayable canvas action and records an undo entry that
 * restores the old mode. The packet body is the layer id, then the mode's enum ordinal, between
 * the common header and trailer. run is polled repeatedly. Step 0 applies the change and queues
 * the undo op. The action then reports unfinished until the undo manager's callback moves the step
 * to 2.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.LayerBlendModeOp;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class BlendModeAction extends CanvasAction
{
    public int layerId;

    public Layer.BlendMode blendMode = Layer.BlendMode.Normal;


    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer ret = newPacket();
        ret.writeInt(layerId);

        // The mode travels as its ordinal, so reordering Layer.BlendMode changes what stored or
        // received packets mean.
        ret.writeInt(blendMode.ordinal());
        return buildPacket(ret);
    }


    @Override
    public void attach(CanvasView canvas, int sheetIndex)
    {
        super.attach(canvas, sheetIndex);

        type = 30;
    }


    @Override
    public void deserialize(SerialBuffer pkt)
    {
        readHeader(pkt);

        this.layerId = pkt.readInt();
        int modeIndex = pkt.readInt();
        Layer.BlendMode[] modes = Layer.BlendMode.values();
        // An ordinal outside the enum, such as -1 or values().length, falls back to Normal instead
        // of throwing.
        this.blendMode = (modeIndex >= 0 && modeIndex < modes.length)
            ? modes[modeIndex] : Layer.BlendMode.Normal;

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
                // A missing sheet or layer ends the action at once, with no undo entry.
                if (sheet == null) return true;
                Layer layer = sheet.findLayerById(layerId);
                if (layer == null) return true;

                Layer.BlendMode oldBlendMode = layer.blendMode;
                layer.setBlendMode(this.blendMode);

                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

                LayerBlendModeOp op = new LayerBlendModeOp();
                op.attach(getCanvas(), sheetIndex);
                op.layerIndex = layerId;
                // The op holds the mode from before the change, so undoing it puts that mode back.
                op.blendMode = oldBlendMode;

                // Step becomes 1 here, and the callback given to pushAddUndo moves it to 2.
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
