/*
 * Selects by magic wand on a tap. beginSelection records the touch position when the current layer
 * is visible and the touch lies inside its bounds. updateSelectionPath cancels the tap once the
 * tilt values move 4 or more density-scaled units. applyRectSelection then calls selectMagicWand
 * at the recorded point with a value derived from the brush size. The drawing flag links the three
 * calls. A touch on a hidden layer instead sets wasPressed, which makes applyRectSelection show a
 * toast.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.view.KKToastView;

public class SelectMagicWandTool extends SelectRectTool {

    /**
     * View-space touch position, kept apart from the inherited startPoint.
     */
    private FloatPoint startPoint2 = new FloatPoint(); // 始点
    /**
     * Holds the first touch's tilt values, which serve as the reference for measuring movement.
     */
    private FloatPoint lastPoint = new FloatPoint(); // タッチ開始時の座標
    /**
     * Set only when the touched layer is hidden; cleared again once the toast is shown.
     */
    private boolean wasPressed; // 非表示レイヤーをタッチした

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_select_magicwand;
    }

    /*
     * @see SelectRectTool#getToolMode()
     */
    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.MagicWand;
    }

    /**
     * 選択範囲のイベント処理
     */
    @Override
    public boolean applyRectSelection(StrokeState state) {

        if (drawing) {
            // 選択操作
            float zoom = (getDrawCanvas().brushStore.getBrush(getToolMode()).size - 1) * 316 / 99 + 4;
            getDrawCanvas().selectMagicWand(startPoint2, getLayerState().layerIndex, zoom);
            // Cleared so that a later call does not select again.
            drawing = false;
            return false;
        } else {
            if (wasPressed) {
                // 表示レイヤーをタッチしていない
                // トーストを表示する
                getCanvasView().getToastView().enqueueShow(KKToastView.Theme.Dark, KKToastView.Position.Upper,
                        getCanvasView().getResources().getString(R.string.label_not_ly_tool_op), 3000);
                wasPressed = false;
            }

            // 選択範囲のアニメーションを開始する
            getLayer().selection.animated = true;
        }

        return false;
    }

    /**
     * 選択範囲の更新処理
     */
    @Override
    public void updateSelectionPath(StrokeState state) {

        if (drawing) {

            float dx = state.tilt.x - lastPoint.x;
            float dy = state.tilt.y - lastPoint.y;
            double dist = Math.sqrt(dx * dx + dy * dy);
            // 現在の倍率で割る
            if (getActivity().density != 0) {
                dist /= getActivity().density;
            }
            if (dist >= 4) {
                // ４ドット以上動かした場合はタッチをキャンセルする
                drawing = false;
            }
        }
    }

    @Override
    public void attach(CanvasView view) {
        super.attach(view);
        toolId = ToolManager.ToolId.SelectMagicWand; // マジックワンド選択ツール
        // Set after super.attach so that stroke mode replaces the rectangle tool's mode.
        mode = Selection.SelectMode.Stroke; // ストローク選択
    }

    /**
     * @see SelectRectTool#beginSelection(StrokeState)
     */
    @Override
    public void beginSelection(StrokeState state) {

        wasPressed = false;

        Layer layerState = getLayerState();

        if (layerState.visible) {
            FloatPoint p = state.position.toFloatPoint();
            // A touch outside the layer bounds leaves drawing false, so neither a selection nor a
            // toast follows.
            if (layerState.bounds.contains(p)) {
                startPoint2.set(p);
                lastPoint.set(state.tilt);
                drawing = true;
            }
        } else {
            wasPressed = true;
        }
    }

    /**
     * @see BaseTool#needsSnapshot()
     */
    @Override
    public boolean needsSnapshot() {
        return true;
    }
}
