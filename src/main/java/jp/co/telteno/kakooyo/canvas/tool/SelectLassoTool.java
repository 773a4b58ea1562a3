/*
 * Builds a freehand selection from points traced in render coordinates. beginSelection starts a
 * fresh Path and point list at the first touch. updateSelectionPath keeps each point more than 2
 * units from the last kept one and appends only the points not yet in the Path. applyRectSelection
 * closes the polygon and passes it to the drawing canvas, or resets the selection when the traced
 * shape is too small. A cancel clears the traced points.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * 投げ縄選択ツール
 */
public class SelectLassoTool extends SelectRectTool {

    /**
     * Truncated render-space points; the first is always the start recorded by beginSelection.
     */
    private List<FloatPoint> lassoPoints = new ArrayList<>();
    /**
     * Number of points already added to selectPath. beginSelection resets it to 0 so that the
     * first point becomes a moveTo.
     */
    private int lastIndex;

    /**
     * 投げ縄選択ツール
     */
    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_select_lasso;
    }

    /**
     * 投げ縄選択範囲のイベント処理
     */
    @Override
    public boolean applyRectSelection(StrokeState state) {

        FloatRect r = new FloatRect();
        r.setFromPoints(lassoPoints);

        // Rejects shapes under 4 units wide or tall, or with fewer than 3 points; for example, a
        // purely horizontal drag has height 0.
        if (r.width < 4.0f || r.height < 4.0f || lassoPoints.size() < 3) {

            Utils.logMessage("SelectLassoTool", "領域不正");

            getLayer().selection.reset();

            return true;
        } else {
            // Works on a copy, so the closing point is never added to lassoPoints itself.
            List<FloatPoint> points = new ArrayList<>(lassoPoints);

            // Closes the polygon with a copy of the first point, unless the trace already ended
            // exactly on it.
            if (!points.get(0).equalsPoint(points.get(points.size() - 1))) {
                points.add(new FloatPoint(points.get(0)));
            }

            getDrawCanvas().selectLasso(points, null);

            selectPath = null; // 選択範囲のパス
            lassoPoints.clear(); // 投げ縄選択範囲の座標
            // Returns false after a real selection, and true only from the rejected branch.
            return false;
        }
    }

    /**
     * 選択範囲のパスを更新する
     *
     * @param state タッチ座標
     */
    @Override
    public void updateSelectionPath(StrokeState state) {

        Sheet sheet = getLayer();
        FloatPoint p = sheet.copyViewToRenderPoint(state.position.toFloatPoint());
        // Truncated, so points land on whole coordinates, as the start point does.
        p.truncate();

        {
            FloatPoint prev = lassoPoints.get(lassoPoints.size() - 1);
            float dx = p.x - prev.x;
            float dy = p.y - prev.y;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            // Points 2 units or less from the last kept point are skipped; for example, a move
            // from (10,10) to (11,11) is about 1.41 units and is not kept.
            if (dist > 2.0f) {
                lassoPoints.add(p);
            }
        }

        // Only points added since the last call are appended, so the Path grows without being
        // rebuilt.
        if (lastIndex < lassoPoints.size()) {
            for (int index = lastIndex; index < lassoPoints.size(); index++) {
                FloatPoint q = lassoPoints.get(index);
                if (index == 0) {
                    selectPath.moveTo(q.x, q.y);
                } else {
                    selectPath.lineTo(q.x, q.y);
                }
            }

            // Updated only when points were appended, so later calls skip points already drawn.
            lastIndex = lassoPoints.size();
        }
        sheet.selection.drawOutline(selectPath);
    }

    /**
     * 投げ縄選択ツール
     */
    @Override
    public void attach(CanvasView view) {
        super.attach(view);
        toolId = ToolManager.ToolId.SelectLasso; // 投げ縄選択ツール
    }

    /**
     * @see SelectRectTool#beginSelection(StrokeState)
     */
    @Override
    public void beginSelection(StrokeState state) {

        hasSelection = false;
        selectPath = new Path();
        rect.reset();

        // 投げ縄の始点
        FloatPoint p = getLayer().copyViewToRenderPoint(state.position.toFloatPoint());
        p.truncate();
        lassoPoints.clear();
        lassoPoints.add(p);
        lastIndex = 0;
    }

    /**
     * @see BaseTool#onTouchCancel(CanvasView.TouchMode, StrokeState[])
     */
    @Override
    public void onTouchCancel(CanvasView.TouchMode mode, StrokeState[] states) {
        // Runs the inherited cancel first, then drops the traced points.
        super.onTouchCancel(mode, states);

        lassoPoints.clear();
    }
}
