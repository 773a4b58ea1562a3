/*
 * Brush2 variant of the pen tool: strokes are handled entirely by PenTool, while this class
 * supplies its icon, sets the Brush2 tool id on attach, and selects Brush2 settings.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.model.BrushSettings3;

/**
 * ブラシ2ツール
 */
public class Brush2Tool extends PenTool {

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_brush2;
    }
    
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.Brush2;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.Brush2;
    }
}
