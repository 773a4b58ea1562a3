/*
 * Clears the selection of the sheet owned by sheetIndex, erases its outline and clip rect, and in
 * any mode other than PlayLocal then leaves the sheet and posts a composite over two more steps.
 * Each run call does the phase chosen by step, which goes 0, then 10, then 11.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class ClearSelectionOp extends CanvasAction {

    @Override
    public SerialBuffer serialize() {
        // No fields are written between newPacket and buildPacket, which matches deserialize
        // reading only the header and trailer.
        return buildPacket(newPacket());
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex) {
        super.attach(canvasView, sheetIndex);

        type = 21;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);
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

                if (getCanvas().canvasMode == CanvasView.CanvasMode.PlayLocal) {
                    return true;
                }

                // The jump to 10 skips values that no case handles, so the next call goes straight
                // to leaving the sheet.
                step = 10;

            } return false;

            case 10: {
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);

                sheet.leave(true);
                step++;

                } return false;

            case 11: {
                getCanvas().postCompositeSheet(null);

                } return true;
        }

        return false;
    }
}
