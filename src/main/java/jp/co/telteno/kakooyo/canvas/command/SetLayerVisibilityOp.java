/*
 * Clears the selection, outline and clip rect of the sheet owned by sheetIndex. Outside PlayLocal
 * mode it then leaves the sheet with the visible flag and posts a composite. The steps run 0, 10,
 * 11, one per run call, and only visible travels in the packet.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class SetLayerVisibilityOp extends CanvasAction {

    public boolean visible;

    @Override
    public SerialBuffer serialize() {
        SerialBuffer buffer = newPacket();
        buffer.writeBoolean(visible);
        return buildPacket(buffer);
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex){
        super.attach(canvasView, sheetIndex);
        type = 39;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);
        visible = buffer.readBoolean();
        readTrailer(buffer);
    }

    @Override
    public boolean run() {
        switch (step) {
            case 0: {
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet == null) return true;

                sheet.selection.clear();
                sheet.selection.drawOutline(null);
                sheet.setClipRect(null);

                // In PlayLocal mode the action ends here, and leave is never called.
                if (getCanvas().canvasMode == CanvasView.CanvasMode.PlayLocal) {
                    return true;
                }

                // The jump to 10 skips values that no case handles.
                step = 10;

            } return false;

            case 10: {
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);

                // The clip rect is cleared again after leave, on top of the clear already done in
                // step 0.
                sheet.leave(visible);
                sheet.setClipRect(null);

                step++;

                } return false;

            case 11: {
                getCanvas().postCompositeSheet(null);

                } return true;
        }

        return false;
    }
}
