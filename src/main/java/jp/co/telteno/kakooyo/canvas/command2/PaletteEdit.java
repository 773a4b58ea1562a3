/*
 * Sets the current palette's name and either its RGB settings or its HSV params as an undoable op.
 * Step 0 copies the current palette into another PaletteEdit through setPalette and records it
 * with the sheet's undo manager. Step 1 applies the name and the chosen colour to the palette,
 * saves it, and posts a panel refresh. That refresh scrolls the grid to the palette and moves step
 * from 2 to 3.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.HsvColor;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;

//パレットの編集操作
public class PaletteEdit extends CanvasOp {

    //パラメータ
    public String name;
    /**
     * Picks which value matters: rgb when false, hsv when true. setPalette fills only that one.
     */
    public boolean usesHsv;
    /**
     * Created up front so that set and copyFrom in setPalette and restore always have a target.
     */
    public RgbColor rgb = new RgbColor();
    public HsvColor hsv = new HsvColor();

    @Override
    public SerialBuffer save() {
        // Write order is name, rgb, usesHsv, hsv. Restore reads the same order. Both colours
        // and hsv are written regardless of usesHsv.
        SerialBuffer ret = super.newPacket();
        ret.writeString(name);
        ret.writeRgb(rgb);
        ret.writeBoolean(usesHsv);
        ret.writeHsv(hsv);
        return ret;
    }

    //適用する
    public void setPalette(PaintState state, boolean usesHsv) {

        // The name is always copied; only the colour picked by usesHsv is filled, and the other
        // keeps its earlier content.
        this.name = state.name;
        this.usesHsv = usesHsv;

        //色の変更なら
        if (!usesHsv)
            this.rgb.set(state.getSettings());
        else
            this.hsv.copyFrom(state.getParams());
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex) {

        super.attach(canvasView, sheetIndex);

        // Assigned after super.attach, so any type code set there is replaced by 106.
        super.opType = 106;
    }

    @Override
    public void restore(SerialBuffer data) {

        super.readHeader(data);
        name = data.readString();
        // The field objects are kept and filled by set and copyFrom; the references are not
        // reassigned.
        rgb.set(data.readRgb());
        usesHsv = data.readBoolean();
        hsv.copyFrom(data.readHsv());
    }

    @Override
    public boolean execute(boolean isUndo) {

        boolean r = false;
        switch (super.step) {

            //変更前の状態を記録
            case 0: {

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);
                // A missing sheet ends the op with nothing recorded or applied.
                if (sheet == null)
                    return true;

                //接続する
                PaletteEdit stateItem = new PaletteEdit();
                // The snapshot uses this op's usesHsv, so the record keeps the same kind of value
                // that step 1 changes.
                stateItem.attach(getView(), super.canvasIndex);

                //現在の設定値を読み出す
                stateItem.setPalette(getDrawView().brushStore.getPalette(), usesHsv);

                //登録
                sheet.undoManager.recordUndo(stateItem, !isUndo);
                stateItem.release();

                super.step++;
                break;
            }

            //パレット設定をノードに反映する
            case 1: {

                //パレット設定を取得
                PaintState state = getDrawView().brushStore.getPalette();

                //変更
                state.name = name;

                //色の変更なら
                if (!usesHsv)
                    state.applySettings(rgb);
                else
                    state.applyParams(hsv);

                //設定を反映
                getDrawView().brushStore.savePalette();

                // Step becomes 2 before posting, so polling calls return false until the callback
                // sets it to 3.
                super.step++;

                PostedCallback postedCallback = new PostedCallback();
                postedCallback.postCallback(getView().getActivity().handler, new CallbackHolder(null) {

                    @Override
                    public void handle(Object data) {

                        //パネルの状態を更新
                        getDrawView().getPanelCtrl().updatePanelStates((List<PanelCtrl.PanelType>)null, -1);

                        //選択パレットを更新
                        int index = getDrawView().paletteList.indexOfName(name);
                        // Looks up the new name; -1 means it is not in paletteList, and the grid
                        // is not scrolled.
                        if (index != -1)
                            ((PanelPalette)getDrawView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Palette)).grid.get().scrollToCell(index);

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
