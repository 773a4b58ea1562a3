/*
 * A pen-based tool that reports itself as an eraser and uses the AirEraser brush type. Its eraser
 * mode lets ToolManager.getActiveIds pick it as the active eraser.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.model.BrushSettings3;

public class AirEraserTool extends PenTool {

    @Override
    public int getIcon() { return R.mipmap.ic_tool_aireraser; }

    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        this.toolId = ToolId.AirEraser;
    }

    @Override
    public boolean isEraserMode() { return true; }

    @Override
    public boolean isSelectionAllowed(boolean drawMode) {
        // This is true only when drawMode is false. getActiveIds asks with true, so it never takes
        // this tool as the drawing tool.
        return drawMode == false;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() { return BrushSettings3.ToolType.AirEraser; }
}
