/*
 * Pastes an encoded bitmap onto a target layer while removing a source layer, recording one undo
 * entry that keeps both the source layer's serialized data and the target's previous surface. Step
 * 0 records the undo entry. Step 1 removes the source, decodes and sets the bitmap, redraws, and
 * posts a callback chain that selects the target cell in the layer panel. Step 3 then chooses the
 * current layer. savedCellIndex links steps 1 and 3 and is not serialized, so it only holds a
 * value when step 1 ran for the active draw canvas.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import android.graphics.Bitmap;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * paste bitmap into a layer
 */
public class PasteLayerAction extends CanvasOp {
    public int      sourceIndex;        // layer removed by the paste
    public int      targetIndex;        // layer receiving the bitmap
    public SerialBuffer bitmapData;     // encoded bitmap

    private int savedCellIndex;

    /**
     * Fields go out as source id, target id, then the bitmap buffer passed through KKG.flipEncoded
     * with argument 2. restore reads them in the same order and applies the same call with the
     * same argument, so the two must stay paired.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer sb = newPacket();

        sb.writeInt(sourceIndex);
        sb.writeInt(targetIndex);

        sb.writeBuffer( KKG.flipEncoded(bitmapData, 2) );

        return sb;
    }

    @Override
    public void attach(CanvasView view, int canvasIndex) {
        super.attach(view, canvasIndex);
        opType = 12;
    }

    @Override
    public boolean execute(boolean playing) {
        Sheet sheet;
        Bitmap bitmap;

        switch (step) {
            case 0: {
                sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                // save bitmap (with id) to restore on undo
                LayerBitmapOp op = new LayerBitmapOp();
                op.attach(getView(), canvasIndex);
                op.layerIndex = sourceIndex;
                // The undo entry holds the source layer's serialized data and the target's current
                // surface, the two things this paste changes.
                op.pixelData = sheet.serializeLayer(sourceIndex);
                op.targetIndex = targetIndex;
                op.bitmapData = sheet.findLayerById(targetIndex).surface.toStore();

                sheet.undoManager.recordUndo(op, (playing == false));
                op.release();

                step ++;
            } break;

            case 1: {
                sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                // decide layer to set current after move
                if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                    // The neighbor must be looked up now, while the source layer still exists,
                    // because it is removed just below.
                    savedCellIndex = sheet.getNeighborLayerId( sourceIndex );
                }

                // remove source layer
                sheet.removeLayer(sourceIndex);

                // set bitmap on target layer
                Layer layer = sheet.findLayerById(targetIndex);
                if(layer != null) {
                    // Decodes the bytes still unread in bitmapData as ARGB_8888. If the target
                    // layer is missing, nothing is decoded and only the removal of the source
                    // applies.
                    bitmap = KKG.decodeBytes(bitmapData.readRemaining(), KKG.DecodeMode.Argb8888);

                    layer.surface.setBitmap(bitmap);

                    // The backup is refreshed only when the target is the layer currently backed
                    // up, so that the backup matches the newly set pixels.
                    if (sheet.backupLayerId == targetIndex) {
                        sheet.backupLayer(targetIndex);
                    }
                }

                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

                step ++;

                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object anything) {
                        final Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
                        if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                            PanelCtrl panelCtrl = getView().getPanelCtrl();
                            PanelLayer panelLayer = (PanelLayer)panelCtrl.findPanel(PanelCtrl.PanelType.Layer);

                            // The grid post and the second handler post delay the cell lookup by
                            // two queued messages, after the removal and redraw done above.
                            panelLayer.getGrid().post(new CallbackHolder(anything) {
                                @Override
                                public void handle(Object anything) {
                                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                                        @Override
                                        public void handle(Object anything) {
                                            PanelCtrl panelCtrl = getView().getPanelCtrl();
                                            PanelLayer panel = (PanelLayer)panelCtrl.findPanel(PanelCtrl.PanelType.Layer);
                                            PanelLayerGridCell cell = panel.getGrid().findCell(targetIndex);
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

                return false;
            }

            // Step 2 waits here, returning false, until the posted chain raises the step to 3.
            case 2: {
            } break;

            case 3: {
                sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                if(sheet.isActiveSheet() && getView().isDrawCanvas()) {
                    // select layer on grid
                    boolean applyUndo = false;
                    // If the sheet's current layer still exists, it stays selected and applyUndo
                    // stays false. Otherwise, for example when the current layer was the removed
                    // source, the neighbor found in step 1 is selected with applyUndo set.
                    if (sheet.findLayerById(sheet.currentLayerId) != null) {
                        savedCellIndex = sheet.currentLayerId;
                    } else {
                        applyUndo = true;
                    }
                    getDrawView().selectLayer(savedCellIndex, applyUndo, null);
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

        sourceIndex = sb.readInt();
        targetIndex = sb.readInt();

        bitmapData = KKG.flipEncoded(sb.readBuffer(), 2);
    }
}
