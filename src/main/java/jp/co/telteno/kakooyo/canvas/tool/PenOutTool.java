/*
 * Reuses PenTool unchanged except for three overrides: the pen-out icon, ToolId.PenOut, and
 * ToolType.PenOut. The id is assigned after super.attach, so it replaces any id the parent sets.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.model.BrushSettings3;

public class PenOutTool  extends PenTool {

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_pen_out;
    }

    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.PenOut;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.PenOut;
    }
}
