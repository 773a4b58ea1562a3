/*
 * Merges a list of layers, given by id, using the additive and invert flags, and refreshes the
 * sheet and layer panel over several execute calls. Step 0 records a LayerCellSelectOp undo entry.
 * Step 1 picks a fallback layer, merges, redraws, and posts a callback chain that selects the
 * first listed cell and raises the step to 3. Step 3 chooses the current layer. savedLayerIndex
 * links steps 1 and 3, and save and restore do not carry it.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class SelectCellsAction extends CanvasOp {
    public List<Integer> cellIndices = new ArrayList<>();
    public boolean additive;
    public boolean invert;

    public int savedLayerIndex;

    /**
     * Writes additive, invert, the count, then each id. For ids 7 and 3, that is two booleans
     * followed by the ints 2, 7 and 3, and restore reads the same sequence.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer sb = newPacket();

        sb.writeBoolean(additive);
        sb.writeBoolean(invert);
        sb.writeInt( cellIndices.size() );
        for (int i = 0; i < cellIndices.size(); i++) {
            sb.writeInt( cellIndices.get(i) );
        }

        return sb;
    }

    @Override
    public void attach(CanvasView view, int canvasIndex) {
        super.attach(view, canvasIndex);
        opType = 17;
    }

    @Override
    public boolean execute(boolean playing) {
        switch (step) {
            case 0: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                if (sheet == null) return true;

                // Fewer than two ids leaves nothing to merge, so the operation ends with no undo
                // entry recorded.
                if (cellIndices.size() <= 1) return true;

                // save undo selection
                LayerCellSelectOp cellSelectOp = new LayerCellSelectOp();
                cellSelectOp.attach(getView(), canvasIndex);
                cellSelectOp.resolveCells(cellIndices);
                cellSelectOp.selectedBefore = additive;
                cellSelectOp.selectedAfter = invert;
                // A copy is stored, so later changes to cellIndices, such as restore clearing it,
                // do not alter the recorded entry.
                cellSelectOp.cells = new ArrayList<Integer>(cellIndices);
                sheet.undoManager.recordUndo(cellSelectOp, (playing == false));
                cellSelectOp.release();

                step ++;
            } break;

            case 1: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                // decide layer to set current after move
                if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                    // Taken before the merge, from the current layer, as the fallback that step 3
                    // uses if the current layer no longer exists.
                    savedLayerIndex = sheet.getNeighborLayerId( sheet.currentLayerId );
                }

                // After a successful merge, only the first listed id is checked against the
                // backup. For example, with ids 7, 3 and 9, layer 7 is backed up again if it is
                // the backup layer.
                if (sheet.mergeLayers(cellIndices, additive, invert)) {
                    int cursor = cellIndices.get(0);
                    if (sheet.backupLayerId == cursor) {
                        sheet.backupLayer(cursor);
                    }
                }

                sheet.drawComposite(null, null);

                // Raised to 2 before posting; the default case keeps returning false until the
                // callback chain raises it to 3.
                step ++;

                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object anything) {
                        final Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                        sheet.setClipRect(null);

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
                                            PanelLayer panel = (PanelLayer)panelCtrl.findPanel(PanelCtrl.PanelType.Layer);
                                            PanelLayerGridCell cell = panel.getGrid().findCell(cellIndices.get(0));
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

            case 3: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                    // select layer on grid
                    boolean applyUndo = false;
                    // The current layer is kept when it still exists; otherwise the fallback from
                    // step 1 is selected with applyUndo set.
                    if (sheet.findLayerById(sheet.currentLayerId) != null) {
                        savedLayerIndex = sheet.currentLayerId;
                    } else {
                        applyUndo = true;
                    }
                    getDrawView().selectLayer(savedLayerIndex, applyUndo, null);
                    return true;
                }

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

        additive = sb.readBoolean();
        invert = sb.readBoolean();

        // Cleared first, so restoring into a reused instance does not append to its old ids.
        cellIndices.clear();
        int count = sb.readInt();
        for (int i = 0; i < count; i++) {
            cellIndices.add(sb.readInt());
        }
    }
}
