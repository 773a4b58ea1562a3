/*
 * A vertical slider that edits the current brush's opacity, which is stored in brush.color.
 * bindTool sets the range and fills the state; refreshState then enables the slider only for draw
 * tools and, according to bits in its argument, recolors the background and reloads the value.
 * While dragging, the value is written straight into the brush and mirrored in a floating preview
 * and the other panels. When the drag ends, the brush is saved, the preview is removed, and an
 * undo entry is pushed that holds the settings copied at drag start.
 */
package jp.co.telteno.kakooyo.canvas.panel.tool;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.BrushCreate;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.view.KKSliderView;

/**
 * ツールパネル：不透明度スライダー
 *
 *
 */
public class PanelToolSliderAlpha extends KKSliderView {

    private WeakReference<PanelTool> tool;
    /**
     * Holds a copy of the brush as it was when the drag started; this one instance is reused on
     * every drag and handed to the undo entry.
     */
    private BrushSettings3 savedBrush = new BrushSettings3();

    private PanelTool getTool() {
        return tool.get();
    }

    private DrawCanvasView getCanvas() {
        return getTool().getDrawCanvas();
    }

    public PanelToolSliderAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ツールモードに応じた状態の変更
     */
    public void refreshState(int width) {

        // refreshState can run before bindTool; tool is null until then.
        if (tool == null) {
            // 初期化前は何もしない
            return;
        }

        // 現在選択中のブラシの種別で状態を変更する
        BaseTool btool = getCanvas().toolSet.getCurrentTool();
        // Non-draw tools disable the slider and hide its background.
        if (btool == null || !btool.isDrawTool()) {
            setEnabled(false);
            getBackgroundView().setVisibility(INVISIBLE);
            return;
        } else {
            setEnabled(true);

            // プレビュー対応ツールか
            if (btool.isPreviewable()) {
                getBackgroundView().setVisibility(VISIBLE);
            } else {
                getBackgroundView().setVisibility(INVISIBLE);
            }

            BrushSettings3.ToolType mode = btool.getToolMode();
            if (mode == null) {
                return;
            }

            // 背景色の変更
            BrushSettings3 brush = getCanvas().brushStore.getBrush(mode);
            // Bit 0x100000 repaints the background with the palette color at full alpha, or fully
            // transparent for eraser tools.
            if ((width & 0x100000) != 0) {
                int color = getCanvas().brushStore.getPalette().getSettings().toArgb(255);
                if (btool.isEraserMode())	// 消しゴムは背景色なし
                    color = 0x00000000;
                getBackgroundView().setBackgroundColor(color);
            }

            // 値
            if ((width & 0x200000) != 0) {
                value = brush.color;
                refreshThumb();
            }
        }
    }

    /**
     * 初期化
     */
    public void bindTool(PanelTool tool) {
        super.findViews();

        this.tool = new WeakReference<>(tool);

        vertical = true;
        // The range is set from 255 to 4 exactly as given, so KKSliderView decides how these ends
        // map to the slider's direction.
        minValue = 255;
        maxValue = 4;
        value = 255;

        // Passing -1 sets every bit, so both the background and the value are refreshed.
        refreshState(-1);				// 現在の状態から再代入
    }

    /* スライダメソッドをオーバーライド
     */

    @Override
    public void onDragStart() {
        // ドラッグ開始
        getCanvas().setTouchMode(CanvasView.TouchMode.Other);

        // リアルタイム不透明度プレビュー
        BaseTool tool = getCanvas().toolSet.getCurrentTool();
        BrushSettings3 brush = getCanvas().brushStore.getBrush(tool.getToolMode());
        if (brush == null) {
            return;
        }

        // ブラシ設定の保存
        savedBrush.copyFrom(brush);
        brush.color = value;

        // プレビュー表示
        getTool().showPreview(PreviewBrush.SliderMode.Alpha);
        getTool().updatePreview(value);

        // The mask 0x3000000 includes bit 0x1000000, the same bit PanelToolBrush.updateState tests
        // before restyling.
        getCanvas().getPanelCtrl().updatePanelStates((List) null, 0x3000000);
    }

    @Override
    public void onDragMove() {
        // リアルタイム不透明度プレビュー
        BaseTool tool = getCanvas().toolSet.getCurrentTool();
        BrushSettings3 brush = getCanvas().brushStore.getBrush(tool.getToolMode());
        if (brush == null) {
            return;
        }
        brush.color = value;
        getTool().updatePreview(value);
        getCanvas().getPanelCtrl().updatePanelStates((List) null, 0x3000000);
    }

    @Override
    public void onDragEnd() {
        BaseTool tool = getCanvas().toolSet.getCurrentTool();
        BrushSettings3 brush = getCanvas().brushStore.getBrush(tool.getToolMode());
        if (brush != null) {

            // 仮決定
            value = brush.color;

            int panelUpdateMask = 0x00000000;
            // Unless the "NotBrsAlpha" preference is set, any brush label is cleared, and bit
            // 0x4000000 is added to the panel update mask.
            if (!Preferences.getBoolean(getCanvas().getActivity().getApplicationContext(), "NotBrsAlpha") && brush.label != null) {
                brush.label = null;
                panelUpdateMask = 0x4000000;
            }

            getCanvas().brushStore.saveBrush(brush.getTool());

            getCanvas().getPanelCtrl().updatePanelStates((List) null, panelUpdateMask | 0x3000000);

            // プレビュー解放
            getTool().removePreview();

            Sheet sheet = getCanvas().sheets.getActiveSheet();

            // Undo操作記録
            BrushCreate creator = new BrushCreate();
            creator.attach(getCanvas(), sheet.viewId);
            creator.setBrush(savedBrush);
            sheet.undoManager.pushAddUndo(creator, null);
        }

        getCanvas().setTouchMode(CanvasView.TouchMode.None);
    }

    @Override
    public void onDragCancel() {
        // キャンセル時もドラッグ終了と同じ処理
        onDragEnd();
    }

    @Override
    public boolean canDrag() {
        // Dragging is refused while the canvas reports pending work.
        boolean b = !getCanvas().hasPendingWork();
        return b;
    }

}
