/*
 * Applies new settings (name, size, hardness, opacity, tip image) to the stored brush of one tool
 * type as an undoable op. Step 0 copies the current settings of that type into a second
 * BrushCreate and records it with the sheet's undo manager, so that undo runs this same op with
 * the old values. Step 1 writes the fields onto the node, saves it, rebuilds the head and
 * thumbnail bitmaps, saves again, and posts a panel refresh to the activity handler. The posted
 * callback moves step from 2 to 3, and execute returns true only at step 3 or when no sheet is
 * found.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.CanvasBitmaps;

//ブラシ生成操作
public class BrushCreate extends CanvasOp {

    //パラメータ
    public String name;
    /**
     * Defaults to Pen, so save and step 0 have a type even if setBrush is never called.
     */
    public BrushSettings3.ToolType brushType = BrushSettings3.ToolType.Pen;
    public int size;
    public int hardness;
    public int opacity;
    public String tipName;

    @Override
    public SerialBuffer save() {
        SerialBuffer ret = super.newPacket();

        // Write order is name, type ordinal, size, hardness, opacity, tip name; restore reads them
        // in that same order.
        ret.writeString(name);
        // Stored as the ordinal, so reordering the ToolType constants changes which type saved
        // data restores to.
        ret.writeInt(brushType.ordinal());
        ret.writeInt(size);
        ret.writeInt(hardness);
        ret.writeInt(opacity);
        ret.writeString(tipName);

        return ret;
    }

    //変更を適用する
    public void setBrush(BrushSettings3 node) {

        // Copies a node into the parameters; hardness comes from node.color, and step 1 writes
        // hardness back into node.color, so the pair round-trips.
        this.name = node.label;
        this.brushType = node.getTool();
        this.size = node.size;
        this.hardness = node.color;
        this.opacity = node.opacity;
        this.tipName = node.imagePath;
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex) {

        super.attach(canvasView, sheetIndex);

        // Assigned after super.attach, so any type code set there is replaced by 107.
        super.opType = 107;
    }

    @Override
    public void restore(SerialBuffer data) {

        super.readHeader(data);
        name = data.readString();
        // An ordinal outside the range of ToolType.values() throws ArrayIndexOutOfBoundsException
        // here.
        brushType = BrushSettings3.ToolType.values()[data.readInt()];
        size = data.readInt();
        hardness = data.readInt();
        opacity = data.readInt();
        tipName = data.readString();
    }

    @Override
    public boolean execute(boolean isUndo) {

        boolean r = false;
        switch (super.step) {

            //変更前の状態を記録
            case 0: {

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);
                if (sheet == null)
                    return true;

                //接続する
                BrushCreate stateItem = new BrushCreate();
                // The snapshot reads the stored brush of the same type before step 1 overwrites
                // it, so the recorded op carries the earlier values.
                stateItem.attach(getView(), super.canvasIndex);

                //現在の設定値を読み出す
                stateItem.setBrush(getDrawView().brushStore.getBrush(brushType));

                //登録
                sheet.undoManager.recordUndo(stateItem, !isUndo);
                stateItem.release();

                super.step++;
                break;
            }

            //ブラシをノードに反映
            case 1: {

                //指定種類のブラシ設定を取得
                BrushSettings3 node = getDrawView().brushStore.getBrush(brushType);

                //設定
                {
                    //名前
                    node.label = name;

                    //太さ
                    node.size = size;

                    //硬さ
                    node.color = hardness;

                    //不透明度
                    node.opacity = opacity;

                    //先端画像
                    node.imagePath = tipName;
                }

                //ブラシ設定を反映
                getDrawView().brushStore.saveBrush(brushType);

                //先端画像を更新
                CanvasBitmaps bitmaps = getDrawView().brushStore.getSlot(brushType);
                // Old slot bitmaps are recycled first; if createBrush returns null, layerBitmap is
                // not reassigned after the recycle.
                bitmaps.recycleBitmaps();
                // Head build; only the sixth argument (100 here, wh in the thumbnail call) and the
                // part differ between the two createBrush calls.
                BitmapCanvas brushTip = getDocument().brushEngine.createBrush(brushType, node.imagePath, 100, 255, node.opacity, 100, 0, BrushSettings3.BrushPart.Head);
                if (brushTip != null) {
                    // A copy is kept in the slot and the temporary BitmapCanvas is released at
                    // once.
                    bitmaps.layerBitmap = brushTip.copyBitmap(false);
                    brushTip.release();
                }

                //サムネイル画像を更新
                int wh = getDrawView().getResources().getDimensionPixelSize(R.dimen.brush_head_thumb_wh_max);
                brushTip = getDocument().brushEngine.createBrush(brushType, node.imagePath, 100, 255, node.opacity, wh, 0, BrushSettings3.BrushPart.Thumb);
                if (brushTip != null) {
                    bitmaps.previewBitmap = brushTip.copyBitmap(false);
                    brushTip.release();
                }

                //ブラシ設定を再度反映
                getDrawView().brushStore.saveBrush(brushType);

                // Step becomes 2 before posting; until the posted callback runs, calls match no
                // case and return false.
                super.step++;

                PostedCallback postedCallback = new PostedCallback();
                postedCallback.postCallback(getView().getActivity().handler, new CallbackHolder(null) {

                    @Override
                    public void handle(Object data) {

                        //パネルの状態を更新
                        List<PanelCtrl.PanelType> items = new ArrayList<PanelCtrl.PanelType>();
                        items.add(PanelCtrl.PanelType.Tool);
                        items.add(PanelCtrl.PanelType.Brush);
                        getDrawView().getPanelCtrl().updatePanelStates(items, -1);

                        //選択ブラシを更新
                        int index = getDrawView().brushList.indexOf(name, brushType, LayerManager.FilterMode.NotHidden);
                        if (index != -1)
                            ((PanelBrush)getDrawView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush)).gridRef.get().scrollToCell(index);

                        //ステップを進める
                        ++step;
                    }
                });

                break;
            }

            case 3: {

                // Step 3 is reached only through the posted callback's increment.
                r = true;
                break;
            }
        }

        return r;
    }
}
