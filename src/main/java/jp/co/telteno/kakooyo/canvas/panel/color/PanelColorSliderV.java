/*
 * Vertical slider that sets the brightness (HSV value) of the current palette colour, with a
 * black-to-full-colour gradient behind it. attach links it to the parent colour panel, sets the
 * range and paints it once, and applyFlags later repaints the gradient or the thumb depending on
 * the update bits. A drag follows start, move and end: start saves the palette before changing it,
 * move keeps applying the slider value, and end saves the palette, refreshes the panels and pushes
 * an undoable PaletteEdit built from the saved state. On tablets the colour chooser panel is shown
 * for the drag if it was hidden, and hidden again at the end.
 */
package jp.co.telteno.kakooyo.canvas.panel.color;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.PaletteEdit;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.model.HsvColor;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.view.KKSliderView;

/**
 * 縦スライダ。明度に使用。
 */
public class PanelColorSliderV extends KKSliderView {

    /**
     * True only when onDragStart had to reveal the hidden colour chooser, so onDragEnd hides just
     * what this drag showed.
     */
    private boolean chooserShown;

    /** 親パネル。 */
    private WeakReference<PanelColor> colorRef;

    /** 操作開始時の状態。 */
    private PaintState colorState = new PaintState();

    /** 得る。 */
    private DrawCanvasView getCanvasView() { return (DrawCanvasView) colorRef.get().getCanvas2(); }

    /** 得る。 */
    private ActivityBase getActivity() { return colorRef.get().getActivity(); }

    /** 得る。 */
    private PanelCtrl getPanelCtrl() { return colorRef.get().getPanelCtrl(); }

    //region コンストラクタ
    public PanelColorSliderV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //endregion

    //region スライダ共通

    @Override
    public boolean canDrag() {
        // A drag cannot start while the canvas still has pending work.
        return !getCanvasView().hasPendingWork();
    }

    //endregion

    /** 表示を更新する。 */
    public void applyFlags(int updateFlags) {

        // Before attach, colorRef is null, so calls made that early do nothing.
        if (colorRef == null)
            return;

        PaintState st = getCanvasView().brushStore.getPalette();

        // 色変化で背景も変化
        if ((updateFlags & 8) != 0) {

            // ボトムトップ 黒→原色
            int[] cols = new int[2];
            // Keeps the palette's hue and saturation and changes only value, so the ends of the
            // gradient are value 0 (black) and value 255 (the pure colour).
            HsvColor hsv = new HsvColor(st.getParams());
            hsv.value = 0;
            cols[0] = hsv.toRgb().toArgb(255);
            hsv.value = 255;
            cols[1] = hsv.toRgb().toArgb(255);

            GradientDrawable drw = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, cols);
            getBackgroundView().setBackground(drw);
        }

        // スロット変化でツマミも
        if ((updateFlags & 0x10) != 0) {
            // Moves the thumb to the palette's current value, for example after the colour was
            // changed from another panel.
            value = st.getParams().value;
            refreshThumb();
        }
    }

    /** 初期化する。 */
    public void attach(PanelColor main) {

        super.findViews();

        colorRef = new WeakReference<>(main);

        //メモリ 縦に 上→下 で大→小
        vertical = true;
        // The range is inverted (255 at the start, 0 at the end) so that the top of the slider is
        // bright, matching the bottom-to-top gradient.
        minValue = 255;
        maxValue = 0;
        value = 0;

        // -1 sets every bit, so both the gradient branch and the thumb branch run.
        applyFlags(-1); //一度色決め
    }

    // スライダ操作中。

    @Override
    public void onDragStart() {

        getCanvasView().setTouchMode(CanvasView.TouchMode.Other);

        PaintState st = getCanvasView().brushStore.getPalette();

        // 操作前の状態を保存してから明度を適用
        colorState.copyBasicFrom(st);
        HsvColor hsv = st.getParams();
        hsv.value = value;
        st.applyParams(hsv);

        // タブレットでチューザが隠れていたら見せる
        if (getActivity().isPad) {
            PanelBase panel = getPanelCtrl().findPanel(PanelCtrl.PanelType.ColChooser);
            if (!panel.visible) {

                List<PanelCtrl.PanelType> layout = new ArrayList<>();
                layout.add(PanelCtrl.PanelType.ColChooser);
                panel.visible = true;
                getPanelCtrl().setLayout(layout);

                chooserShown = true; //終了時に消す為
            }
        }

        getCanvasView().getPanelCtrl().updatePanelStates(null, 2097122);
    }

    @Override
    public void onDragMove() {

        PaintState st = getCanvasView().brushStore.getPalette();

        // 明度を適用
        HsvColor hsv = st.getParams();
        hsv.value = value;
        st.applyParams(hsv);

        getCanvasView().getPanelCtrl().updatePanelStates(null, 1572834);
    }

    @Override
    public void onDragEnd() {

        PaintState st = getCanvasView().brushStore.getPalette();

        // スライダ値を色に合わせる
        value = st.getParams().value;

        // 名前を消す
        int updateFlags = 0;
        // A named palette entry no longer matches once its brightness changes, so the name is
        // cleared and the extra update bit is sent only in that case.
        if (st.name != null) {
            st.name = null;
            updateFlags = 134217728;
        }

        // Saves the palette before the panels refresh, so they read the stored colour.
        getCanvasView().brushStore.savePalette();

        // 全パネルを状態に合わせる
        getCanvasView().getPanelCtrl().updatePanelStates(null, updateFlags | 0x17ffe2);


        // タブレットでチューザを隠す
        if (chooserShown) {

            PanelBase panel = getPanelCtrl().findPanel(PanelCtrl.PanelType.ColChooser);
            panel.visible = false;

            List<PanelCtrl.PanelType> layout = new ArrayList<>();
            layout.add(PanelCtrl.PanelType.ColChooser);
            getPanelCtrl().setLayout(layout);

            chooserShown = false;
        }

        // コマンドを送る
        PaletteEdit edit = new PaletteEdit();
        Sheet sheet = getCanvasView().sheets.getActiveSheet();
        edit.attach(getCanvasView(), sheet.viewId);
        // The command is given the pre-drag state saved in onDragStart, so undo restores the
        // colour from before the drag.
        edit.setPalette(colorState, true);

        // コマンド実行
        sheet.undoManager.pushAddUndo(edit, null);

        getCanvasView().setTouchMode(CanvasView.TouchMode.None);
    }

    @Override
    public void onDragCancel() {
        // A cancelled drag is finished like a normal one, so the new brightness stays and is
        // recorded for undo.
        onDragEnd();
    }
}
