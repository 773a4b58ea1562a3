/*
 * Deletes a named palette as an undoable op, in the same step pattern as the brush delete. Step 0
 * copies the palette's colour settings and index into a PaletteTask and records it with the
 * sheet's undo manager. Step 1 deletes the record; callbacks then remove the palette from
 * paletteList, reindex it, write the remaining items and move step to 3. Step 3 refreshes the
 * palette grid on the activity handler when the panel is visible, or else jumps straight to 5.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.PaintState;

//パレットの追加操作
public class PaletteAdd extends CanvasOp {

    /**
     * Names the palette to delete; it is the only parameter saved and restored.
     */
    public String paletteName;

    @Override
    public SerialBuffer save() {
        SerialBuffer ret = super.newPacket();
        ret.writeString(paletteName);
        return ret;
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex) {

        super.attach(canvasView, sheetIndex);

        // Assigned after super.attach, so any type code set there is replaced by 100.
        super.opType = 100;
    }

    @Override
    public void restore(SerialBuffer data) {

        super.readHeader(data);
        paletteName = data.readString();
    }

    @Override
    public boolean execute(boolean isUndo) {

        int r = 0;
        // Steps: 0 records state, 1 deletes, 2 waits, 3 refreshes the panel, 4 waits, 5 finishes.
        // The int r counts as done only when it is 1.
        switch (super.step) {

            //パレットの状態を記録
            case 0: {

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);
                // A missing sheet or palette ends the op here without deleting.
                if (sheet == null)
                    return true;

                //パレットの設定を確保
                PaintState state = getDrawView().paletteList.findByName(paletteName);
                if (state != null) {

                    //設定を接続
                    PaletteTask stateItem = new PaletteTask();
                    stateItem.attach(getView(), super.canvasIndex);
                    stateItem.name = paletteName;
                    // colorList takes the palette's settings through set, and count takes the
                    // palette's index.
                    stateItem.colorList.set(state.getSettings());
                    stateItem.count = state.index;

                    //登録
                    sheet.undoManager.recordUndo(stateItem, !isUndo);
                    // Released after recordUndo and not used again here.
                    stateItem.release();
                } else
                    return true;

                // Reached only when the palette was found.
                super.step++;
                break;
            }

            //レコードを削除
            case 1: {

                List<String> names = new ArrayList<String>();
                names.add(paletteName);

                // Advanced before deleting, so calls made during the delete match no case and wait
                // at 2.
                super.step++;

                // The inner setPaletteRec callback is what moves step from 2 to 3;
                // deletePaletteRec's own callback only updates the in-memory list.
                getDocument().deletePaletteRec(names, new CallbackHolder(null) {

                    @Override
                    public void handle(Object data) {

                        //削除
                        getDrawView().paletteList.removeByName(paletteName);

                        //並び順を振り直す
                        getDrawView().paletteList.reindex();

                        //状態画像を更新
                        getDocument().setPaletteRec(getDrawView().paletteList.items, new CallbackHolder(null) {

                            @Override
                            public void handle(Object data) {

                                //ステップを進める
                                ++step;
                            }

                        });
                    }
                });

                // Returns false so the caller keeps polling while the deletes run.
                r = 0;
                break;
            }

            //ステップ3
            case 3: {

                // When the palette panel is hidden, step jumps from 3 to 5 with no grid refresh.
                if (getDrawView().getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Palette)) {

                    super.step++;

                    PostedCallback postedCallback = new PostedCallback();
                    postedCallback.postCallback(getActivity().handler, new CallbackHolder(null) {

                        @Override
                        public void handle(Object data) {

                            // The shown palette's name is cleared only when it equals the removed
                            // name.
                            PaintState state = getDrawView().brushStore.getPalette();
                            if (paletteName.equals(state.name))
                                state.name = null;
                            ((PanelPalette)getDrawView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Palette)).grid.get().updateCellCount(new CallbackHolder(null) {

                                @Override
                                public void handle(Object data) {

                                    // Moves step from 4 to 5 after the grid has updated its cell
                                    // count.
                                    ++step;
                                }

                            });
                        }
                    });

                    r = 0;
                } else
                    step += 2;
                break;
            }

            //ステップ5
            case 5: {

                // Normal completion; step 0 also returns true early when the sheet or palette is
                // missing.
                r = 1;
                break;
            }
        }

        return r == 1;
    }
}
