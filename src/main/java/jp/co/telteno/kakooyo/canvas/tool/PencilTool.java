/*
 * Reuses PenTool's whole stroke pipeline and changes only the icon, tool id and tool type, so
 * beginStroke loads the pencil's brush settings, slot bitmap and material instead of the pen's.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.model.BrushSettings3;

public class PencilTool extends PenTool {

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_pencil;
    }

    /**
     * 鉛筆ツール
     */
    @Override
    public void attach(CanvasView view) {
        super.attach(view);
        toolId = ToolManager.ToolId.Pencil; // 鉛筆
    }


    /**
     * @see BaseTool#getToolMode()
     */
    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.Pencil;
    }
}
