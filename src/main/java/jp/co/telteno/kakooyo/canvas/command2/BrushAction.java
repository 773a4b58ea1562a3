/*
 * Reorders a named brush within the brush list in several steps, driven by repeated execute calls,
 * with the step counter advanced both directly and from asynchronous callbacks. Step 0 looks up
 * the brush and records an undo entry holding its current index. Step 1 moves the brush and starts
 * saving the brush record. Step 3 waits for the brush panel grid to refresh when that panel is
 * shown. brushSetting is filled in step 0 and read in step 1, so a restored instance must run from
 * step 0.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BrushSettings3;

/**
 * brush change
 */
public class BrushAction extends CanvasOp {
    private BrushSettings3.ToolType brushSetting;   // stash for execute

    public String   brushName;
    public int      brushIndex;

    /**
     * Writes brushName then brushIndex; restore reads them back in this same order after the
     * header, so the two methods must change together.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer sb = newPacket();

        sb.writeString(brushName);
        sb.writeInt(brushIndex);

        return sb;
    }

    @Override
    public void attach(CanvasView view, int canvasIndex) {
        super.attach(view, canvasIndex);
        opType = 109;
    }

    @Override
    public boolean execute(boolean playing) {
        // Steps 2 and 4 fall to the default case and return false while a callback is still
        // pending, so the operation keeps waiting until that callback bumps the step.
        switch (step) {
            case 0: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                if (sheet == null) return true;

                // find brush by name
                BrushSettings3 settings = getView().brushList.find(brushName, null, LayerManager.FilterMode.NotHidden);
                // A name that is unknown, or that belongs to a hidden brush, ends the operation
                // without recording undo or moving anything.
                if (settings == null) return true;
                brushSetting = settings.getTool();

                // save current brush for undo
                BrushAction op = new BrushAction();
                op.attach(getView(), canvasIndex);
                op.brushName = brushName;
                // The undo entry keeps the same name but targets the brush's present index in its
                // tool's list, so running that entry moves the brush back to where it is now.
                op.brushIndex = getView().brushList.indexOf(brushName, brushSetting, LayerManager.FilterMode.NotHidden);

                sheet.undoManager.recordUndo(op, (playing == false));

                op.release();

                step ++;
            } break;

            case 1: {
                getView().brushList.move(brushName, brushIndex, brushSetting, LayerManager.FilterMode.NotHidden);

                // The step is raised to 2 before setBrushRec so that its callback's increment
                // lands on 3, which the next execute call handles; until then the default case
                // returns false.
                step ++;

                getDocument().setBrushRec(getView().brushList.buckets[brushSetting.ordinal()].items, new CallbackHolder(null) {
                    @Override
                    public void handle(Object anything) {
                        step ++;
                    }
                });

                PanelCtrl panelCtrl = getDrawView().getPanelCtrl();
                final PanelBrush panelBrush = (PanelBrush)panelCtrl.findPanel(PanelCtrl.PanelType.Brush);
                panelBrush.loadBrushes();

                return false;
            }

            case 3: {
                PanelCtrl panelCtrl = getDrawView().getPanelCtrl();
                // The brush panel decides the path from step 3: when it is visible the step goes
                // from 3 to 4 at once and from 4 to 5 when updateCellCount calls back; when it is
                // hidden the step jumps straight to 5.
                if(panelCtrl.isPanelVisible(PanelCtrl.PanelType.Brush)) {
                    step ++;

                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                        @Override
                        public void handle(Object anything) {
                            PanelCtrl panelCtrl = getDrawView().getPanelCtrl();
                            final PanelBrush panelBrush = (PanelBrush)panelCtrl.findPanel(PanelCtrl.PanelType.Brush);

                            panelBrush.gridRef.get().updateCellCount(new CallbackHolder(anything) {
                                @Override
                                public void handle(Object anything) {
                                    step ++;
                                }
                            });
                        }
                    });

                    return false;
                } else {
                    // panel hidden: skip waiting for its reload
                    step += 2;
                }
            } break;

            case 5: {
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

        brushName = sb.readString();
        brushIndex = sb.readInt();
    }
}
