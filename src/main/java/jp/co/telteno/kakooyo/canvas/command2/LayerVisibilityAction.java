/*
 * Sets a layer's dirty flag to a stored value and redraws the sheet, recording an undo entry that
 * holds the flag's previous value. Execution spreads over several calls. Step 1 applies the change
 * and posts a callback that clears the clip rect, refreshes the layer panel for the active draw
 * canvas, and then moves the step to 3, where the operation ends.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class LayerVisibilityAction extends CanvasOp {
    public int layerIndex;          // layer id
    public boolean visible;         // undo data

    public LayerVisibilityAction() {
        super();
    }

    /**
     * Writes layerIndex then visible; restore must read them back in the same order.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer sb = newPacket();

        sb.writeInt(layerIndex);
        sb.writeBoolean(visible);

        return sb;
    }

    @Override
    public void attach(CanvasView view, int canvasIndex) {
        super.attach(view, canvasIndex);
        opType = 18;
    }

    @Override
    public boolean execute(boolean playing) {
        switch (step) {
            case 0: {
                LayerVisibilityAction op = new LayerVisibilityAction();
                op.attach(getView(), canvasIndex);

                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                if (sheet == null) return true;

                Layer layer = sheet.findLayerById(layerIndex);
                if (layer == null) return true;

                op.layerIndex = layerIndex;
                // The layer's current dirty value becomes the undo entry's target, so running that
                // entry puts the flag back as it is now.
                op.visible = layer.dirty;
                sheet.undoManager.recordUndo(op, (playing == false));

                op.release();

                step ++;
            } break;

            case 1: {
                // No null checks here: the sheet and layer were found in step 0, and this step
                // relies on them still existing one call later.
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                sheet.findLayerById(layerIndex).dirty = visible;
                sheet.drawComposite(null, null);

                // Raised to 2 before posting, so the default case keeps returning false until the
                // callback raises it to 3.
                step ++;

                new PostedCallback().postCallback(getView().getActivity().handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object anything) {
                        final Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                        sheet.setClipRect(null);

                        if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                            PanelCtrl panelCtrl = getView().getPanelCtrl();
                            PanelLayer panel = (PanelLayer)panelCtrl.findPanel(PanelCtrl.PanelType.Layer);
                            panel.onLayoutChanged(-1);
                        }

                        step ++;
                    }
                });
            } break;

            case 3: {
                return true;
            }

            default: {
                return false;
            }
        }

        return false;
    }

    @Override
    public void restore(SerialBuffer sb) {
        readHeader(sb);

        layerIndex = sb.readInt();
        visible = sb.readBoolean();
    }
}
