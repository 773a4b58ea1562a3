/*
 * Applies one value to a layer as an undoable op by passing it to the layer surface's scale
 * method. Step 0 checks that the sheet and the layer exist and records a LayerProperty with the
 * sheet's undo manager. Step 1 applies the value, refreshes the sheet's backup copy when it holds
 * this layer, redraws, and posts UI work that clears the clip rect and marks the layer's grid cell
 * active before moving step to 3.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

//レイヤー属性変更
public class LayerProperty extends CanvasOp {

    //パラメータ
    public int layerIndex;
    public int value;

    @Override
    public SerialBuffer save() {
        SerialBuffer ret = super.newPacket();
        // Write order is layerIndex then value; restore reads them back in the same order.
        ret.writeInt(layerIndex);
        ret.writeInt(value);
        return ret;
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex) {

        super.attach(canvasView, sheetIndex);

        // Assigned after super.attach, so any type code set there is replaced by 14.
        super.opType = 14;
    }

    @Override
    public void restore(SerialBuffer data) {

        super.readHeader(data);
        layerIndex = data.readInt();
        value = data.readInt();
    }

    @Override
    public boolean execute(boolean isUndo) {

        boolean r = false;
        switch (super.step) {

            //指定レイヤーの状態を記録
            case 0: {

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);
                // A missing sheet, or a layer id not found on it, ends the op with nothing
                // recorded or changed.
                if (sheet == null)
                    return true;

                //レイヤーを確認
                if (sheet.findLayerById(layerIndex) == null)
                    return true;

                //情報を作成
                LayerProperty stateItem = new LayerProperty();
                stateItem.attach(getView(), super.canvasIndex);
                // The record copies this op's own layer id and value; neither is read from the
                // layer.
                stateItem.layerIndex = layerIndex;

                //値
                stateItem.value = value;

                //シートに登録
                sheet.undoManager.recordUndo(stateItem, !isUndo);
                stateItem.release();

                super.step++;
                break;
            }

            //レイヤーの属性を変更する
            case 1: {

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);

                //属性を変更
                sheet.findLayerById(layerIndex).surface.scale(value);

                //シートのバックアップ画像を更新する
                if (sheet.backupLayerId == layerIndex)
                    sheet.backupLayer(layerIndex);

                //再描画
                sheet.drawComposite(null, null);

                // Step becomes 2 before the post, so polling calls return false until the callback
                // sets it to 3.
                super.step++;

                PostedCallback postedCallback = new PostedCallback();
                postedCallback.postCallback(getView().getActivity().handler, new CallbackHolder(null) {

                    @Override
                    public void handle(Object data) {

                        //シートを取得
                        Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

                        //クリップ情報を無効化
                        sheet.setClipRect(null);

                        //アクティブなシートで描画中なら
                        if (sheet.isActiveSheet() && getView().isDrawCanvas()) {

                            //レイヤーのグリッドを取得
                            PanelLayerGridCell cell = ((PanelLayer)getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().findCell(layerIndex);
                            // findCell returns null when the layer has no cell in the grid; step
                            // still advances after this check.
                            if (cell != null) {

                                //セルを更新
                                cell.setActive(true);
                            }
        				}

                        //ステップを進める
                        ++step;
                    }
                });

                break;
            }

            //ステップ3
            case 3: {

                // Step 3 is reached only through the posted callback.
                r = true;
                break;
            }
        }

        return r;
    }
}
