/*
 * Removes one layer from the sheet owned by sheetIndex and redraws the composite, all in a single
 * run call with no undo recorded.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class RemoveLayerOp extends CanvasAction {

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
        type = 33;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);
        layerId = buffer.readInt();
        readTrailer(buffer);
    }

    @Override
    public boolean run() {
        // Only step 0 does any work, and step is never changed here. The call ends with true even
        // when no sheet is found.
        if (step != 0) return false;

        Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
        if (sheet != null) {
            sheet.removeLayer(layerId);
            sheet.drawComposite(null, null);
            sheet.setClipRect(null);
        }

        return true;
    }
}
