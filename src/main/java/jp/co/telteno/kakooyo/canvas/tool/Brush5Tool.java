/*
 * Brush5 variant of the pen tool: every stroke is drawn by inherited PenTool code, and this class
 * adds its icon, the Brush5 tool id set in attach, and Brush5 settings.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.model.BrushSettings3;

/**
 * ブラシ5ツール
 */
public class Brush5Tool extends PenTool {

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_brush5;
    }
    
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.Brush5;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.Brush5;
    }
}
