/*
 * Turns the rectangle dragged with the inherited rectangle-selection handling into an ellipse
 * inscribed in it. While dragging, updateSelectionPath redraws an oval outline from the start and
 * end points. applyRectSelection then writes that oval, the circle mode and the bounding rectangle
 * into the layer's selection and builds its preview, or resets the selection when the rectangle
 * fails isValidRect.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import android.graphics.Path;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.lib.Utils;

public class SelectCircleTool extends SelectRectTool {

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_select_circle;
    }

    /**
     * 円形選択範囲のパスを再構築する
     * @param state タッチ座標
     */
    @Override
    public void updateSelectionPath(StrokeState state) {
        rect.setFromCorners(startPoint, endPoint);
        selectPath.reset();
        selectPath.addOval(rect.toRectF(), Path.Direction.CW);
        getLayer().selection.drawOutline(selectPath);
    }

    /**
     * 円形選択ツール
     */
    @Override
    public void attach(CanvasView view) {
        super.attach(view);
        toolId = ToolManager.ToolId.SelectCircle; // 円形選択ツール
        // Set after super.attach so that the circle mode replaces whatever mode the rectangle tool
        // sets.
        mode = Selection.SelectMode.Circle;
    }

    /**
     * 円形選択範囲のイベント処理
     */
    @Override
    public boolean applyRectSelection(StrokeState state) {

        Selection sel = getLayer().selection;

        // 範囲が有効か確認する
        if (isValidRect()) {
            sel.path.reset();
            sel.path.addOval(rect.toRectF(), Path.Direction.CW);
            sel.mode = mode;
            // Bounds are the whole rectangle, which encloses the oval.
            sel.bounds.set(rect);

            // プレビュービットマップを作成する
            sel.buildPreview(mode, rect, null);

            return true;
        } else {

            Utils.logMessage("SelectCircleTool", "領域不正");

            sel.reset();

            // Both branches return true, the invalid-area branch included.
            return true;
        }
    }
}
