/*
 * Brush1 variant of the pen tool: all stroke handling comes from PenTool, and this class only
 * supplies its icon, the Brush1 tool id set on attach, and the Brush1 settings type.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.model.BrushSettings3;

/**
 * ブラシ1ツール
 */
public class Brush1Tool extends PenTool {

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_brush1;
    }
    
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.Brush1;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.Brush1;
    }
}
