/*
 * Removes one or more layers from a sheet as an undoable op, then restores a layer selection. Step
 * 0 records a LayerIndexTask holding the indices with the sheet's undo manager. Step 1 removes
 * each listed layer, redraws the composite and posts UI work that clears the clip rect. On the
 * active drawing sheet that UI work refreshes the layer grid before step reaches 3. Step 3 selects
 * the surviving current layer or the last neighbour found, requests garbage collection and
 * finishes.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

//レイヤー削除
public class LayerDelete extends CanvasOp {

    //レイヤーインデックス一覧
    public List<Integer> indices;

    //削除後に選択するレイヤー
    private int layerIndex;

    //コンストラクタ
    public LayerDelete() {

        // Starts empty; callers fill it, and restore clears it before refilling.
        indices = new ArrayList<Integer>();
    }

    @Override
    public SerialBuffer save() {
        SerialBuffer ret = super.newPacket();
        // Writes the count first, then each index, so restore knows how many ints follow.
        ret.writeInt(indices.size());
        for (int n = 0; n < indices.size(); ++n)
            ret.writeInt(indices.get(n));
        return ret;
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex) {

        super.attach(canvasView, sheetIndex);

        // Assigned after super.attach, so any type code set there is replaced by 2.
        super.opType = 2;
    }

    @Override
    public void restore(SerialBuffer data) {

        super.readHeader(data);

        // Cleared first so restoring into a reused instance does not append to earlier indices.
        indices.clear();
        int count = data.readInt();
        for (int n = 0; n < count; ++n)
            indices.add(data.readInt());
    }

    @Override
    public boolean execute(boolean isUndo) {

        boolean r = false;
        switch (super.step) {

            //インデックス変更を記録
            case 0: {

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);
                if (sheet == null)
                    return true;

                //接続
                LayerIndexTask stateItem = new LayerIndexTask();
                stateItem.attach(getView(), super.canvasIndex);
                stateItem.setIndices(indices);

                //登録
                sheet.undoManager.recordUndo(stateItem, !isUndo);
                stateItem.release();

                super.step++;
                break;
            }

            //レイヤー削除操作を実行
            case 1: {

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);

                //削除
                layerIndex = 0;
                // Layers are removed in list order, with each neighbour taken before its removal;
                // layerIndex ends as the neighbour of the last index, e.g. [3, 5] leaves the
                // neighbour of 5, and an empty list leaves it 0.
                for (int n = 0; n < this.indices.size(); ++n) {

                    //削除するレイヤーに隣接するレイヤーを取得
                    int index = this.indices.get(n);
                    layerIndex = sheet.getNeighborLayerId(index);

                    //削除します
                    sheet.removeLayer(index);
                }

                //再描画
                sheet.drawComposite(null, null);

                super.step++;

                PostedCallback postedCallback = new PostedCallback();
                postedCallback.postCallback(getActivity().handler, new CallbackHolder(null) {

                    // Runs on the activity handler; step ends at 3 either directly, when this is
                    // not the active drawing sheet, or after the layer grid updates its cell
                    // count.
                    @Override
                    public void handle(Object data) {

                        //シートを取得
                        Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                        //クリップ情報を無効化
                        sheet.setClipRect(null);

                        //アクティブなシートで描画中なら
                        if (sheet.isActiveSheet() && getView().isDrawCanvas()) {

                            //レイヤーパネルを更新
                            ((PanelLayer)getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().updateCellCount(new CallbackHolder(data) {

                                @Override
                                public void handle(Object data) {

                                    //ステップを進める
                                    ++step;
                                }
                            });
                        } else
                            ++step;
                    }
                });
        	    break;
            }

            //ステップ3
            //レイヤーの選択を反映する
            case 3: {

				//シートを取得
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                //アクティブなシートで描画中なら
				if (sheet.isActiveSheet() && getView().isDrawCanvas()) {

					//現在のレイヤーが残っていればそれを選択する
					boolean lastLayer = false;
					// If the current layer survived, it stays selected; otherwise layerIndex keeps
					// the neighbour from step 1 and lastLayer is passed as true.
					if (sheet.findLayerById(sheet.currentLayerId) != null)
						layerIndex = sheet.currentLayerId;
					else
						lastLayer = true;

					//表示を更新
					getDrawView().selectLayer(layerIndex, lastLayer, null);
				}

                //不要なメモリを解放
                System.gc();

                // Finishes after a System.gc call, which is only a request the JVM may ignore.
                r = true;
                break;
            }
        }

        return r;
    }
}
