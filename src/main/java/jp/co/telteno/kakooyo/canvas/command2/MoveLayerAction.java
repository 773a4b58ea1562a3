/*
 * Moves a layer, given by id, to a new drawOrder position, records an undo entry that moves it
 * back, and refreshes the layer panel afterward. Step 0 records the undo entry. Step 1 moves the
 * layer, redraws, and posts a callback. For the active sheet on the draw canvas, that callback
 * posts again to the layer grid before resetting the panel layout and selection. Both branches
 * clear the clip rect and advance to step 3, where execute returns true.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * Move layer within drawOrder list.
 */
public class MoveLayerAction extends CanvasOp {
    public int fromIndex;       // layer id
    public int toIndex;         // location drawOrder index
    public int moveMode;

    /**
     * Writes fromIndex, toIndex and moveMode in that order, matching the order restore reads them.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer sb = newPacket();

        sb.writeInt(fromIndex);
        sb.writeInt(toIndex);
        sb.writeInt(moveMode);

        return sb;
    }

    @Override
    public void attach(CanvasView view, int canvasIndex) {
        super.attach(view, canvasIndex);
        opType = 6;
    }

    @Override
    public boolean execute(boolean playing) {
        switch (step) {
            case 0: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                if (sheet == null) return true;

                // save current position for undo
                if (sheet.findLayerById(fromIndex) == null) return true;

                MoveLayerAction op = new MoveLayerAction();
                op.attach(getView(), canvasIndex);
                op.fromIndex = fromIndex;
                // The undo entry reuses the same layer id but targets the layer's present
                // drawOrder index. For example, a layer now at index 2 being moved to 5 gets an
                // undo entry that moves it to 2.
                op.toIndex = sheet.indexOfLayer(fromIndex);

                sheet.undoManager.recordUndo(op, (playing == false));

                op.release();

                step ++;
            } break;

            case 1: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                // No null check: step 0 already returned early for a missing sheet or layer.
                sheet.moveLayer(fromIndex, toIndex);
                sheet.drawComposite(null, null);

                // Set to 2 before posting; the default case returns false until one of the
                // callback branches reaches 3.
                step ++;

                new PostedCallback().postCallback(getView().getActivity().handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object anything) {
                        final Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                        if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                            PanelCtrl panelCtrl = getView().getPanelCtrl();
                            PanelLayer panel = (PanelLayer)panelCtrl.findPanel(PanelCtrl.PanelType.Layer);

                            // Posting through the grid delays the layout reset, selection reset
                            // and clip clear until the grid runs the message, after the move and
                            // redraw above.
                            panel.gridRef.get().post(new CallbackHolder(anything) {
                                @Override
                                public void handle(Object anything) {
                                    PanelCtrl panelCtrl = getView().getPanelCtrl();
                                    PanelLayer panel = (PanelLayer)panelCtrl.findPanel(PanelCtrl.PanelType.Layer);
                                    panel.onLayoutChanged(-1);
                                    panel.setSelectedIndex(-1);

                                    getView().sheets.findSheetByOwnerId(canvasIndex).setClipRect(null);

                                    step ++;
                                }
                            });
                        } else {
                            sheet.setClipRect(null);

                            step ++;
                        }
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

        fromIndex = sb.readInt();
        toIndex = sb.readInt();
        moveMode = sb.readInt();
    }
}
