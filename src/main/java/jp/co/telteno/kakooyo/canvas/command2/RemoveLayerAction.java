/*
 * Removes a layer and refreshes the sheet, selection and layer panel over several execute calls.
 * selectLayer must run first: it sets the layer id and serializes that layer, together with the
 * layer one drawOrder slot above it, into cellData. execute uses those stored ids to decide
 * whether the backup layer needs refreshing. Step 0 removes the layer, redraws, and posts a
 * callback chain that selects the removed id's cell if one is still found, then raises the step to
 * 2. Step 2 re-selects the current layer and records a LayerSelectTask undo entry.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class RemoveLayerAction extends CanvasOp {
    public int layerIndex;          // layer id
    public SerialBuffer cellData;   // serialized layers

    public RemoveLayerAction() {
        super();
    }

    /**
     * Writes layerIndex then cellData; restore reads them back in the same order.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer sb = newPacket();

        sb.writeInt(layerIndex);
        sb.writeBuffer(cellData);

        return sb;
    }

    public void selectLayer(int layerIndex) {
        Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
        if(sheet == null) return;

        this.layerIndex = layerIndex;

        // store the layer together with the one above it
        if(sheet.findLayerById(layerIndex) != null) {
            // The layer at the next drawOrder index is taken; for example, a layer at index 3 is
            // stored together with the one at index 4.
            Layer dest = sheet.getLayerAt(sheet.indexOfLayer(layerIndex) + 1);
            // With no layer above, or an unknown id, cellData is left as it was, so it may still
            // be null or hold an earlier pair.
            if (dest != null) {
                List<Integer> ids = new ArrayList<>();
                ids.add(layerIndex);
                ids.add(dest.layerIndex);
                cellData = sheet.serializeLayers(ids);
            }
        }
    }

    @Override
    public void attach(CanvasView view, int canvasIndex) {
        super.attach(view, canvasIndex);
        opType = 4;
    }

    @Override
    public boolean execute(boolean playing) {
        switch (step) {
            case 0: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                if (sheet == null) return true;

                sheet.removeLayer(layerIndex);

                // refresh backup if it is one of the stored layers
                List<Integer> layerIds = sheet.readLayerIds(cellData);
                for (int i = 0; i < layerIds.size(); i ++) {
                    int id = layerIds.get(i);
                    if (sheet.backupLayerId == id) {
                        sheet.backupLayer( id );
                        break;
                    }
                }

                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

                // Raised to 1 before posting; step 1 falls to the default case and returns false
                // until the callback chain reaches 2.
                step ++;

                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object anything) {
                        final Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                        if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                            PanelCtrl panelCtrl = getView().getPanelCtrl();
                            PanelLayer panelLayer = (PanelLayer)panelCtrl.findPanel(PanelCtrl.PanelType.Layer);

                            panelLayer.getGrid().post(new CallbackHolder(anything) {
                                @Override
                                public void handle(Object anything) {
                                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                                        @Override
                                        public void handle(Object anything) {
                                            PanelCtrl panelCtrl = getView().getPanelCtrl();
                                            final PanelLayer panelLayer = (PanelLayer) panelCtrl.findPanel(PanelCtrl.PanelType.Layer);
                                            PanelLayerGridCell cell = panelLayer.getGrid().findCell(layerIndex);
                                            if(cell != null) {
                                                cell.setSelected(true);
                                            }

                                            step ++;
                                        }
                                    });
                                }
                            });
                        } else {
                            step ++;
                        }
                    }
                });
            } break;

            case 2: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                    getDrawView().selectLayer(sheet.currentLayerId, false, null);
                }

                // The undo entry is recorded last, after the removal and panel refresh, and holds
                // only the layer id.
                LayerSelectTask op = new LayerSelectTask();
                op.attach(getView(), canvasIndex);
                op.layerIndex = layerIndex;
                sheet.undoManager.recordUndo(op, (playing == false));
                op.release();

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
        cellData = sb.readBuffer();
    }
}
