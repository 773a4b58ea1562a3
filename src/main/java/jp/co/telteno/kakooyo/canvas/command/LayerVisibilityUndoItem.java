/*
 * Sets one layer's visibility to a stored boolean, redraws the sheet and posts an undo entry
 * holding the layer's earlier visibility. The fields are written as layerIndex then flag, and
 * deserialize must read them in the same order between header and trailer. run moves through step:
 * step 0 applies the change and posts the entry, step 1 waits for the undo manager's callback, and
 * step 2 reports completion.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.LayerVisibilityOp;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class LayerVisibilityUndoItem extends CanvasAction {
    public int layerIndex;
    public boolean flag;

    @Override
    public SerialBuffer serialize() {
        SerialBuffer buffer = newPacket();
        buffer.writeInt(layerIndex);
        buffer.writeBoolean(flag);
        return buildPacket(buffer);
    }

    @Override
    public void attach(CanvasView canvas, int index) {
        super.attach(canvas, index);
        type = 6;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);
        layerIndex = buffer.readInt();
        flag = buffer.readBoolean();
        readTrailer(buffer);
    }

    @Override
    public boolean run() {
        switch (step) {
            case 0:
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet != null) {
                    Layer layer = sheet.findLayerById(layerIndex);
                    if (layer != null) {
                        // Read before setVisible so the undo entry records the prior state; a
                        // hidden layer being shown stores false.
                        boolean snapshot = layer.visible;
                        layer.setVisible(flag);
                        sheet.drawComposite(null, null);
                        sheet.setClipRect(null);

                        LayerVisibilityOp op = new LayerVisibilityOp();
                        op.attach(getCanvas(), sheetIndex);
                        op.cellIndex = layerIndex;
                        op.visible = snapshot;

                        // Moving to step 1 before posting makes run return false until the
                        // callback sets step to 2; a missing sheet or layer ends the action with
                        // true and no entry.
                        step++;
                        sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
                            @Override
                            public void handle(Object object) {
                                step++;
                            }
                        });
                        break;
                    }
                }
                return true;

            case 2:
                return true;
        }
        return false;
    }
}
