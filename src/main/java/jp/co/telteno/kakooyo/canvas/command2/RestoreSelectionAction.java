/*
 * Swaps the sheet's selection for a stored one in a single execute call. It records the current
 * selection as an undo entry of the same type, so running that entry swaps it back. Afterward the
 * outline path and clip rect are cleared, and the Select panel layout is shown for the active draw
 * canvas.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class RestoreSelectionAction extends CanvasOp {
    public SerialBuffer selectionData;

    /**
     * The whole selection buffer is written as one block, which restore reads back as one block
     * after the header.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer sb = newPacket();
        sb.writeBuffer(selectionData);
        return sb;
    }

    @Override
    public void attach(CanvasView view, int canvasIndex) {
        super.attach(view, canvasIndex);

        opType = 11;
    }

    @Override
    public boolean execute(boolean playing) {
        // Nothing in this class advances step, so work happens only while step is 0; any other
        // step returns false.
        if(step != 0) {
            return false;
        }

        final Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
        if (sheet == null) return true;

        // The selection outline stops animating while it is swapped and resumes only after the path
        // and clip rect are reset.
        sheet.selection.animated = false;

        RestoreSelectionAction action = new RestoreSelectionAction();
        action.attach(getView(), canvasIndex);
        action.selectionData = sheet.selection.save();
        sheet.undoManager.recordUndo(action, (playing == false));
        action.release();

        // A null or empty buffer means no stored selection, so the selection is reset instead of
        // loaded.
        if (selectionData != null && selectionData.remaining() > 0) {
            sheet.selection.load(selectionData);
        } else {
            sheet.selection.reset();
        }

        // clear saved path
        sheet.selection.drawOutline((Path) null);

        // always undo clip rect
        sheet.setClipRect(null);

        sheet.selection.animated = true;

        if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
            List<PanelCtrl.PanelType> types = new ArrayList<>();
            types.add(PanelCtrl.PanelType.Select);
            getView().getPanelCtrl().changeLayout(types, null);
        }

        return true;
    }

    @Override
    public void restore(SerialBuffer sb) {
        readHeader(sb);

        selectionData = sb.readBuffer();
    }
}
