/*
 * Placeholder tool with no touch handling of its own: attach only sets the Dummy id, and isSpecial
 * reports true.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.canvas.CanvasView;

/**
 * ツールなしモード
 */
public class DummyTool extends BaseTool {
    
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);

        toolId = ToolManager.ToolId.Dummy;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

}
