package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.LayerProperty;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * Flips the layer surface by the mode held in opacity (1 left-right, 2 up-down) and redraws at once,
 * then submits a LayerProperty carrying the same value.
 */
public class SetLayerOpacityOp extends CanvasAction {

    public int layerId;
    public int opacity;

    @Override
    public SerialBuffer serialize() {
        SerialBuffer buffer = newPacket();
        buffer.writeInt(layerId);
        buffer.writeInt(opacity);
        return buildPacket(buffer);
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex){
        super.attach(canvasView, sheetIndex);
        type = 24;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);
        layerId = buffer.readInt();
        opacity = buffer.readInt();
        readTrailer(buffer);
    }

    @Override
    public boolean run() {
        switch (step) {
            case 0: {
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet == null) return true;

                Layer layer = sheet.findLayerById(layerId);
                if (layer == null) return true;

                // The local change comes before the LayerProperty is submitted, so the redraw
                // shows the flipped layer without waiting for the callback.
                layer.surface.scale(opacity);
                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

                LayerProperty action = new LayerProperty();
                action.attach(getCanvas(), sheetIndex);
                // Set from layerId, the same id passed to findLayerById.
                action.layerIndex = layerId;
                action.value = opacity;

                // Set to 1 before execute. Step 1 has no case, so run returns false until the
                // callback moves it to 2.
                step++;

                sheet.undoManager.pushAddUndo(action, new CallbackHolder(null){
                    @Override
                    public void handle(Object arg){
                        step++;
                    }});} return false;

            case 2:
                return true;
        }

        return false;
    }
}
