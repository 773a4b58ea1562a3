/*
 * Rectangle shape tool that commits the FillRect shape type and, unlike its parent, asks for no
 * snapshot.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.model.Shape;

public class ShapeFillRectTool extends ShapeRectTool {

    @Override
    public int getIcon() { return R.mipmap.ic_tool_shape_fill_rect; }

    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        this.toolId = ToolId.ShapeFillRect;
        // super.attach assigns Rect, so setting FillRect after it makes FillRect the type used.
        this.shapeType = Shape.ShapeType.FillRect;
    }

    @Override
    public boolean needsSnapshot() { return false; }
}
