/*
 * Eraser variant of the pen tool: it reuses PenTool's stroke handling with the Eraser brush type
 * and icon, reports eraser mode, and is allowed only when no selection exists.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.model.BrushSettings3;

/**
 * 消しゴムツール
 */
public class EraserTool extends PenTool {

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_eraser;
    }
    
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.Eraser;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.Eraser;
    }

    @Override
    public boolean isEraserMode() {
        return true;
    }

    @Override
    public boolean isSelectionAllowed(boolean hasSelection) {
        return ! hasSelection;
    }

}
