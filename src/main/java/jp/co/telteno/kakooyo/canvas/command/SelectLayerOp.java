/*
 * Pushes a LayerIndexTask set to the single layer id onto the sheet's undo manager, then removes
 * that layer and redraws the composite at once. The callback raises step from 1 to 2, and step 2
 * ends the action.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.LayerIndexTask;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class SelectLayerOp extends CanvasAction {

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
        type = 8;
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
                // With no matching sheet, nothing is pushed and nothing is removed.
                if (sheet == null) return true;

                // step becomes 1 before the push, and there is no case 1, so each call returns
                // false until the callback sets step to 2.
                step++;

                LayerIndexTask action = new LayerIndexTask();
                action.attach(getCanvas(), sheetIndex);
                action.setSingle(layerId);

                sheet.undoManager.pushAddUndo(action, new CallbackHolder(null){
                    @Override
                    public void handle(Object arg){
                        step++;
                    }});

                // The removal and redraw run right after the push, without waiting for the
                // callback.
                sheet.removeLayer(layerId);
                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

            } return false;

            case 2:
                return true;
        }

        return false;
    }
}
