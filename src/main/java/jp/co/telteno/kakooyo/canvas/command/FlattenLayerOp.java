/*
 * Duplicates one layer with the sheet's copyLayer, redraws the composite, and records a
 * LayerDelete of the duplicate as its undo. Step 0 does all the work; the undo manager's callback
 * then raises step from 1 to 2, and step 2 ends the action.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class FlattenLayerOp extends CanvasAction {

    /**
     * Id of the layer to duplicate, and the only field carried in the packet.
     */
    public int layerId;

    @Override
    public SerialBuffer serialize() {
        SerialBuffer buffer = newPacket();
        buffer.writeInt(layerId);
        return buildPacket(buffer);
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex){
        super.attach(canvasView, sheetIndex);
        type = 7;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);
        layerId = buffer.readInt();
        readTrailer(buffer);
    }

    @Override
    public boolean run() {
        switch (step) {
            case 0: {
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet == null) return true;

                // The action ends at once, with no redraw and no undo, when copyLayer returns
                // null.
                Layer layer = sheet.copyLayer(layerId);
                if (layer == null) return true;

                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

                // There is no case for step 1, so calls return false until the callback raises
                // step to 2.
                step++;

                LayerDelete action = new LayerDelete();
                action.attach(getCanvas(), sheetIndex);
                action.indices.add(layer.layerIndex);

                sheet.undoManager.pushAddUndo(action, new CallbackHolder(null){
                    @Override
                    public void handle(Object arg){
                        step++;
                    }});
                } return false;

            case 2:
                return true;
        }

        return false;
    }
}
