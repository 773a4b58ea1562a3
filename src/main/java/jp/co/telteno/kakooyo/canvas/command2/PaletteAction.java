/*
 * Moves a named palette to a new index in the palette list and records an undo entry that returns
 * it to its current index. It then saves the palette record and waits for the palette panel grid
 * to refresh when that panel is shown. execute is called repeatedly. Steps 2 and 4 are waiting
 * states advanced only by callbacks, and step 5 ends the operation.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * palette change
 */
public class PaletteAction extends CanvasOp {
    public String   paletteName;
    public int      paletteIndex;

    /**
     * Writes paletteName then paletteIndex; restore must read them back in the same order.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer sb = newPacket();

        sb.writeString(paletteName);
        sb.writeInt(paletteIndex);

        return sb;
    }

    @Override
    public void attach(CanvasView view, int canvasIndex) {
        super.attach(view, canvasIndex);
        opType = 108;
    }

    @Override
    public boolean execute(boolean playing) {
        switch (step) {
            case 0: {
                Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                if (sheet == null) return true;

                // The undo entry keeps the same name and records the index paletteName currently
                // has in paletteList.
                PaletteAction op = new PaletteAction();
                op.attach(getView(), canvasIndex);
                op.paletteName = paletteName;
                op.paletteIndex = getView().paletteList.indexOfName(paletteName);

                sheet.undoManager.recordUndo(op, (playing == false));

                op.release();

                step ++;
            } break;

            case 1: {
                getView().paletteList.moveItem(paletteName, paletteIndex);

                // Raised to 2 before setPaletteRec so that its callback raises it to 3; until then
                // the default case keeps returning false.
                step ++;

                getDocument().setPaletteRec(getView().paletteList.items, new CallbackHolder(null) {
                    @Override
                    public void handle(Object anything) {
                        step ++;
                    }
                });

                return false;
            }

            case 3: {
                PanelCtrl panelCtrl = getDrawView().getPanelCtrl();
                // The palette panel decides the path: when it is visible the step goes from 3 to 4
                // now and from 4 to 5 after updateCellCount calls back; when it is hidden the step
                // jumps straight from 3 to 5.
                if(panelCtrl.isPanelVisible(PanelCtrl.PanelType.Palette)) {
                    step ++;

                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                        @Override
                        public void handle(Object anything) {
                            PanelCtrl panelCtrl = getDrawView().getPanelCtrl();
                            final PanelPalette panelPalette = (PanelPalette)panelCtrl.findPanel(PanelCtrl.PanelType.Palette);

                            panelPalette.grid.get().updateCellCount(new CallbackHolder(anything) {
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

        paletteName = sb.readString();
        paletteIndex = sb.readInt();
    }
}
