/*
 * Names the owner of a sheet. The owner string from the packet is stored as the sheet's name and
 * logged, and the sheet's selection is reset. It finishes in a single run call, with no undo
 * entry. The packet body is a layer id, a size and the owner string.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.graphics.Path;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatSize;

public class SheetOwnerAction extends CanvasAction
{
    public int layerId;
    public FloatSize path = new FloatSize();
    public String owner;



    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer ret = newPacket();
        ret.writeInt(layerId);
        ret.writeSizeF(path);
        ret.writeString(owner);

        return buildPacket(ret);
    }


    @Override
    public void attach(CanvasView canvas, int sheetIndex)
    {
        super.attach(canvas, sheetIndex);

        type = 38;
    }


    @Override
    public void deserialize(SerialBuffer pkt)
    {
        readHeader(pkt);

        this.layerId = pkt.readInt();
        this.path.set(pkt.readSizeF());
        this.owner = pkt.readString();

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
                // If the sheet cannot be found, the action ends without renaming anything.
                if (sheet == null) return true;

                // The sheet name is overwritten with the received owner, which may be whatever
                // readString returned.
                sheet.name = this.owner;

                Utils.logMessage("APacBeginAct2",
                        "===== sheet-" + sheetIndex + " owner is " + this.owner + " =====");

                // After renaming, the selection is cleared and its outline redrawn from a null
                // path. The clip rect is reset, and run returns true.
                sheet.selection.reset();
                sheet.selection.drawOutline((Path) null);
                sheet.setClipRect(null);
            }
            return true;
        }

        return false;
    }
}
