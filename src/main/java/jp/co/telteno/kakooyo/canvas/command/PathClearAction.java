/*
 * Clears the sheet's selection as a one-step action. The packet carries a layer id and a size, but
 * run acts only on the sheet. No undo entry is recorded.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.graphics.Path;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatSize;

public class PathClearAction extends CanvasAction
{
    public int layerId;
    public FloatSize clipPath = new FloatSize();



    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer ret = newPacket();
        ret.writeInt(layerId);
        ret.writeSizeF(clipPath);

        return buildPacket(ret);
    }


    @Override
    public void attach(CanvasView canvas, int sheetIndex)
    {
        super.attach(canvas, sheetIndex);

        type = 1;
    }


    @Override
    public void deserialize(SerialBuffer pkt)
    {
        readHeader(pkt);

        this.layerId = pkt.readInt();
        this.clipPath.set(pkt.readSizeF());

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
                // If the sheet is gone, the action simply finishes.
                if (sheet == null) return true;

                sheet.selection.reset();
                // After the reset, the outline is redrawn from a null path and the clip rect is
                // cleared. run then returns true, so the action ends on its first call.
                sheet.selection.drawOutline((Path) null);
                sheet.setClipRect(null);
            }
            return true;
        }

        return false;
    }
}
