/*
 * Shape tool that reuses the rectangle tool's two-point drag and commits the Line shape type.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.model.Shape;

public class ShapeLineTool extends ShapeRectTool {

    @Override
    public int getIcon() { return R.mipmap.ic_tool_shape_line; }

    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        this.toolId = ToolId.ShapeLine;
        // This replaces the Rect type that super.attach sets.
        this.shapeType = Shape.ShapeType.Line;
    }
}
