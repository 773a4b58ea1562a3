/*
 * Deletes a named brush as an undoable canvas op that runs in steps; execute is called repeatedly
 * and returns true only when the op is done. Step 0 copies the brush into a BrushTask and records
 * it with the sheet's undo manager. Step 1 deletes the stored record, and nested callbacks then
 * remove the brush from brushList, reindex its type, reload the brush panel and rewrite that
 * type's records before moving step to 3. Step 3 refreshes the visible brush grid on the activity
 * handler. brushType is filled at step 0 and read by the later callbacks, so a restored op must
 * start again from step 0.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BrushSettings3;

//ブラシ追加操作
public class BrushAdd extends CanvasOp {

    //ブラシ名
    public String brushName;

    //ブラシの種類
    private BrushSettings3.ToolType brushType;

    /**
     * Serialises the header from newPacket plus brushName only; brushType is not written, so a
     * restored op looks it up again from brushList at step 0.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer ret = super.newPacket();
        ret.writeString(brushName);
        return ret;
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex) {

        super.attach(canvasView, sheetIndex);

        // Assigned after super.attach, so any type code set there is replaced by 102.
        super.opType = 102;
    }

    @Override
    public void restore(SerialBuffer data) {

        // Reads the header before the name, the same order save writes them.
        super.readHeader(data);
        brushName = data.readString();
    }

    @Override
    public boolean execute(boolean isUndo) {

        int r = 0;
        // One step per call: 0 records state, 1 starts the delete, 3 refreshes the panel, 5
        // finishes. Steps 2 and 4 have no case and return false until a callback advances step.
        switch (super.step) {

            //ブラシの状態を記録
            case 0: {

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);
                // A missing sheet, or a brush not found under NotHidden, ends the op here without
                // deleting anything.
                if (sheet == null)
                    return true;

                //ブラシのNodeを取得
                BrushSettings3 brush = getDrawView().brushList.find(brushName, null, LayerManager.FilterMode.NotHidden);
                if (brush != null) {

                    //種類を確保
                    brushType = brush.getTool();

                    //設定を接続
                    BrushTask stateItem = new BrushTask();
                    stateItem.attach(getView(), super.canvasIndex);
                    // Each BrushTask field takes the brush field on its right, which is not always
                    // the one with the same name; for example opacity gets brush.color and flags
                    // gets brush.opacity.
                    stateItem.name = brushName;
                    stateItem.brushSize = brush.size;
                    stateItem.opacity = brush.color;
                    stateItem.hardness = brush.alpha;
                    stateItem.tipFile = brush.imagePath;
                    stateItem.shape = brush.toolIndex;
                    stateItem.flags = brush.opacity;

                    //登録
                    sheet.undoManager.recordUndo(stateItem, !isUndo);
                    // The record is released once handed to undoManager and is not touched again
                    // here.
                    stateItem.release();
                } else
                    return true;

                // Reached only when the brush was found, so brushType is set before step 1 and its
                // callbacks use it.
                super.step++;
                break;
            }

            //レコードを削除
            case 1: {

                List<String> names = new ArrayList<String>();
                names.add(brushName);

                // Advanced before the delete starts, so calls made meanwhile see step 2, match no
                // case and wait instead of deleting again. The setBrushRec callback then moves step
                // to 3.
                super.step++;

                // deleteBrushRec gets null for its second and third arguments; its callback does
                // the in-memory removal, and the inner setBrushRec callback is the only place that
                // moves step from 2 to 3.
                getDocument().deleteBrushRec(names, null, null, new CallbackHolder(null) {

                    @Override
                    public void handle(Object data) {

                        //削除
                        getDrawView().brushList.remove(brushName, brushType);

                        //並び順を振り直す
                        getDrawView().brushList.reindex(brushType);

                        //ブラシパネルを更新
                        ((PanelBrush)getDrawView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush)).loadBrushes();

                        //状態画像を更新
                        getDocument().setBrushRec(getDrawView().brushList.buckets[brushType.ordinal()].items, new CallbackHolder(null) {

                            @Override
                            public void handle(Object data) {

                                //ステップを進める
                                ++step;
                            }

                        });
                    }
                });

                // Returns false so the caller polls again; step stays 2 until the record callbacks
                // finish.
                r = 0;
                break;
            }

            //ステップ3
            case 3: {

                // When the brush panel is hidden, no grid refresh is done and step jumps from 3 to
                // 5, so the next call finishes.
                if (getDrawView().getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Brush)) {

                    // Set to 4 before posting, so calls made before the posted work runs match no
                    // case and return false.
                    super.step++;

                    PostedCallback postedCallback = new PostedCallback();
                    postedCallback.postCallback(getActivity().handler, new CallbackHolder(null) {

                        @Override
                        public void handle(Object data) {

                            // The stored brush of the deleted brush's type loses its label only
                            // when that label equals the deleted name.
                            BrushSettings3 brush = getDrawView().brushStore.getBrush(brushType);
                            if (brushName.equals(brush.label))
                                brush.label = null;
                            ((PanelBrush)getDrawView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush)).gridRef.get().updateCellCount(new CallbackHolder(null) {

                                @Override
                                public void handle(Object data) {

                                    // Moves step from 4 to 5 once the grid has updated its cell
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

                // Normal completion after all callbacks; step 0 also returns true early when the
                // sheet or the brush is missing.
                r = 1;
                break;
            }
        }

        return r == 1;
    }
}
