/*
 * Base class for canvas tools: every query returns a neutral default and every touch handler is a
 * no-op, so subclasses override only what they need. attach must run first, because every accessor
 * goes through the weakly held CanvasView. From that view the accessors reach the active sheet,
 * its current layer, the settings, the activity and the shared Hand tool.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.StrokeState;

public class BaseTool {

    public int getIcon() { return 0; }

    /**
     * The view is held weakly so a tool does not keep it alive. get() returns null once the view
     * is collected, and the accessors below would then throw.
     */
    private WeakReference<CanvasView> canvasRef;
    public boolean drawing;
    public ToolId toolId;

    public void attach(CanvasView canvasView) { this.canvasRef = new WeakReference<>(canvasView); }

    public BrushSettings3.ToolType getToolMode() { return null; }
    public boolean isEraserMode() { return false; }
    public boolean isRotatable() { return false; }
    public boolean isSelectionAllowed(boolean drawMode) { return false; }

    public void onTouchDown(CanvasView.TouchMode touchMode, StrokeState[] states) {};
    public void onTouchMove(CanvasView.TouchMode touchMode, StrokeState[] states) {}
    public void onTouchUp(CanvasView.TouchMode touchMode, StrokeState[] states) {}
    public void onTouchEnd(CanvasView.TouchMode touchMode, StrokeState[] states) {}
    /**
     * A cancel is handled as an end unless a subclass overrides this.
     */
    public void onTouchCancel(CanvasView.TouchMode touchMode, StrokeState[] states) { onTouchEnd(touchMode, states); }

    public boolean isSpecial() { return false; }
    public boolean isDirectTouch() { return false; }
    public boolean isPreviewable() { return false; }
    public boolean isDrawTool() { return false; }
    public boolean isShapeTool() { return false; }
    public boolean needsSnapshot() { return false; }

    public void reset() {}
    public CanvasView getCanvasView() { return canvasRef.get(); }
    public AppRoot getSettings() { return getCanvasView().getBaseManager(); }
    public ActivityBase getActivity() { return getCanvasView().getActivity(); }
    /**
     * The cast succeeds only when the attached view is a DrawCanvasView, which the drawing tools
     * rely on.
     */
    public DrawCanvasView getDrawCanvas() { return (DrawCanvasView) canvasRef.get(); }
    public boolean isInteractive() { return !getCanvasView().hasPendingWork(); }
    public HandTool getHandTool() {
        // The shape tools forward multi-touch input to this tool, which is looked up in the view's
        // tool set by its Hand id.
        return (HandTool)getCanvasView().toolSet.getTool(ToolId.Hand);
    }

    public Sheet getLayer() { return getCanvasView().sheets.getActiveSheet(); }
    public Layer getLayerState() {
        return getLayer().getCurrentLayer();
    }
}
