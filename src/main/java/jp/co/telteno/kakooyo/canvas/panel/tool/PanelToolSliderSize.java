/*
 * A vertical slider that edits the brush size of the current tool. attach must run first: it keeps
 * a weak link to the owning panel, sets the range and calls refresh. refresh disables the slider
 * when the current tool is null or does not need a snapshot, and reloads the stored size when the
 * tool-type bit is set. During a drag, each value is written into the stored brush while the panel
 * shows a preview. At the end the brush is saved, the preview removed, and an undo command pushed
 * holding the settings from before the drag.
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
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.view.KKSliderView;

/******************************************************************************
 * ツール用サイズ調整
 *
 * パネル上に埋め込み
 */
public class PanelToolSliderSize extends KKSliderView {
    //================================================================================
    // Properties
    //================================================================================
    private WeakReference<PanelTool> toolRef;
    /**
     * Scratch copy filled at drag start with the brush as it was before the drag, later handed to
     * the undo command.
     */
    private BrushSettings3 brushEntry = new BrushSettings3();

    //================================================================================
    // Constructor
    //================================================================================
    public PanelToolSliderSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //================================================================================
    // Privates
    //================================================================================
    private PanelTool getTool() {
        // toolRef is only set in attach; the result is null once the panel is no longer reachable.
        return toolRef.get();
    }

    private DrawCanvasView getCanvas() {
        return getTool().getDrawCanvas();
    }

    //================================================================================
    // Methods
    //================================================================================
    public void refresh(int flag) {
        // Before attach there is no panel, so the call does nothing.
        if (toolRef == null) {
            return;
        }

        BaseTool bt = getCanvas().toolSet.getCurrentTool();

        // サイズ変更が有効なツールか？
        if (bt == null || ! bt.needsSnapshot()) {
            this.setEnabled(false);
            return;
        }

        // ツールの変更
        this.setEnabled(true);

        // ツールの種類変更
        if ((flag & 0x800000) != 0) {
            // Only this bit reloads the size; other flags change nothing but the enabled state.
            BrushSettings3 entry = getCanvas().brushStore.getBrush(bt.getToolMode());
            if (entry != null) {
                this.value = entry.size;
                this.refreshThumb();
            }
            return;
        }
    }

    /** セットアップ */
    public void attach(PanelTool panel) {
        this.findViews();

        toolRef = new WeakReference<PanelTool>(panel);

        this.vertical = true; // たて向きに
        // The range is given from 100 down to 1, with minValue above maxValue.
        this.minValue = 100;
        this.maxValue = 1;

        this.value = 1;
        // -1 has every bit set, so it includes the tool-type bit and loads the current brush size
        // into the slider.
        refresh(-1);
    }

    @Override
    public void onDragStart() {
        // Switches the canvas to the Other touch mode for the drag; onDragEnd sets it back to
        // None.
        getCanvas().setTouchMode(CanvasView.TouchMode.Other);

        BaseTool bt = getCanvas().toolSet.getCurrentTool();
        BrushSettings3 entry = getCanvas().brushStore.getBrush(bt.getToolMode());

        if (entry != null) {
            // The copy is taken before the size is overwritten, so brushEntry keeps the size from
            // before the drag.
            brushEntry.copyFrom(entry);
            entry.size = value;
            getTool().showPreview(PreviewBrush.SliderMode.Size);
            getTool().updatePreview(value);

            // UI反映
            getCanvas().getPanelCtrl().updatePanelStates((List) null, 0x3000000);
        }
    }

    @Override
    public void onDragMove() {
        BaseTool bt = getCanvas().toolSet.getCurrentTool();
        BrushSettings3 entry = getCanvas().brushStore.getBrush(bt.getToolMode());

        if (entry != null) {
            // Each move writes straight into the stored brush, so the new size is live before it
            // is saved.
            entry.size = value;
            getTool().updatePreview(value);

            // UI反映
            getCanvas().getPanelCtrl().updatePanelStates((List) null, 0x3000000);
        }
    }

    @Override
    public void onDragEnd() {
        BaseTool bt = getCanvas().toolSet.getCurrentTool();
        BrushSettings3 entry = getCanvas().brushStore.getBrush(bt.getToolMode());

        if (entry != null) {
            // The slider takes its value back from the brush, which the drag has been updating.
            this.value = entry.size;

            // ラベル削除
            int flag = 0;
            // A changed size drops the brush's label, and the extra flag bit tells the panel
            // update about it.
            if (entry.label != null) {
                entry.label = null;
                flag = 0x4000000;
            }

            // コマンド実行
            getCanvas().brushStore.saveBrush(entry.getTool());

            // UI反映
            getCanvas().getPanelCtrl().updatePanelStates((List) null, flag | 0x3000000);

            getTool().removePreview();

            //============================================================
            // ブラシ登録コマンド追加
            Sheet sheet = getCanvas().sheets.getActiveSheet();
            // The command is given the copy from onDragStart, not the new settings, and goes to
            // the active sheet's undo manager.
            BrushCreate create = new BrushCreate();
            create.attach(getCanvas(), sheet.viewId);
            create.setBrush(brushEntry);
            sheet.undoManager.pushAddUndo(create, null);
            // ブラシ登録コマンド追加(end)
            //============================================================
        }
        // Runs whether or not a brush was found, so the touch mode is reset after every drag that
        // reaches here.
        getCanvas().setTouchMode(CanvasView.TouchMode.None);
    }

    @Override
    public void onDragCancel() {
        // A cancelled drag ends the same way as a finished one, so the value reached is saved and
        // recorded, not rolled back.
        this.onDragEnd();
    }

    @Override
    public boolean canDrag() {
        // Drags are refused while the canvas reports pending work.
        return ! getCanvas().hasPendingWork();
    }
}
