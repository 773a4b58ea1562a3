/*
 * A pen-based tool that differs from PenTool only in its icon, its ToolId and the AirBrush brush
 * type it reports.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.model.BrushSettings3;

public class AirBrushTool extends PenTool {

    @Override
    public int getIcon() { return R.mipmap.ic_tool_airbrush; }

    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        // This runs after super.attach, so this id replaces any id the parent assigns.
        this.toolId = ToolId.AirBrush;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() { return BrushSettings3.ToolType.AirBrush; }
}
