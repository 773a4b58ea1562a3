/*
 * A two-point shape tool: a single-finger touch down on a visible layer seeds a temporary overlay
 * shape with two equal render-space points. Each move drags the second point, and touch up commits
 * a copy through DrawCanvasView.beginDrawShape. The shapeType field decides what is drawn, so
 * subclasses change only that field and their id. Touches that are not single go to the Hand tool,
 * and a drag on a hidden layer shows a warning instead of drawing.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.Shape;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.view.KKToastView;

public class ShapeRectTool extends BaseTool {

    @Override
    public int getIcon() { return R.mipmap.ic_tool_shape_rect; }

    /**
     * Holds the time of the last touch down on a hidden layer, or 0 once the warning has been
     * shown.
     */
    public long pressTime;
    /**
     * The type given to the overlay shape. attach sets Rect, and subclasses replace it after
     * calling super.attach.
     */
    public Shape.ShapeType shapeType;

    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        this.toolId = ToolId.ShapeRect;
        this.shapeType = Shape.ShapeType.Rect;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() { return BrushSettings3.ToolType.Shape; }

    @Override
    public boolean isPreviewable() { return true; }

    @Override
    public boolean isDrawTool() { return true; }

    @Override
    public boolean isShapeTool() { return true; }

    @Override
    public boolean needsSnapshot() { return true; }

    @Override
    public boolean isDirectTouch() { return true; }

    @Override
    public void onTouchDown(CanvasView.TouchMode touchMode, StrokeState[] states) {
        if (touchMode == CanvasView.TouchMode.Single) {
            Layer lys = getLayerState();
            if (lys.visible) {
                Sheet layer = getLayer();

                FloatPoint pos = states[0].position.toFloatPoint();
                layer.viewToRenderPoint(pos);
                pos.truncate();

                drawing = true;
                Sheet selection = layer;
                // Turned off while the shape is drawn; onTouchCancel sets it back to true.
                selection.selection.animated = false;
                BrushSettings3 brush3 = getDrawCanvas().brushStore.getBrush(BrushSettings3.ToolType.Shape);
                PaintState paintState = getDrawCanvas().brushStore.getPalette();


                Shape shape = new Shape();
                shape.mode = Shape.EditMode.Temp;
                shape.shapeType = shapeType;
                // The brush size is converted from view to render units and stored in rotation,
                // the field later passed to beginDrawShape.
                shape.rotation = layer.viewToRender((float) brush3.size);
                shape.strokeWidth = paintState.getSettings().toArgb(brush3.color);
                shape.fillColor = getLayerState().layerIndex;
                shape.points.add(new FloatPoint(pos));
                // Two copies of the same point are added. Index 0 stays as the anchor and index 1
                // follows the finger, so a tap without a move gives a zero-size shape.
                shape.points.add(new FloatPoint(pos));
                getCanvasView().curveOverlay.attach(shape);
            } else {
                pressTime = System.currentTimeMillis();
            }
        } else {
            getHandTool().onTouchDown(touchMode, states);
        }
    }

    @Override
    public void onTouchMove(CanvasView.TouchMode touchMode, StrokeState[] states) {
        if (touchMode == CanvasView.TouchMode.Single) {
            if (drawing) {
                Sheet layer = getLayer();
                FloatPoint pos = states[0].position.toFloatPoint();
                layer.viewToRenderPoint(pos);
                pos.truncate();

                Shape shape = getCanvasView().curveOverlay.tool;
                // Only point 1 moves; point 0 stays at the touch-down position.
                shape.points.get(1).set(pos);
                getCanvasView().curveOverlay.redraw();
                getCanvasView().getBinderDoc().postInvalidate();

            } else {
                // Example: after a hidden-layer press at 1000 ms, a move at 1400 ms shows nothing.
                // A move at 1600 ms shows the toast and sets pressTime to 0, so later moves stay
                // quiet.
                if (pressTime != 0 && System.currentTimeMillis() - pressTime > 500) {
                    getCanvasView().getToastView().enqueueShow(KKToastView.Theme.Dark, KKToastView.Position.Upper, getCanvasView().getResources().getString(R.string.label_not_ly_tool_op), 3000);
                    pressTime = 0;
                }
            }
        } else {
            getHandTool().onTouchMove(touchMode, states);
        }
    }

    @Override
    public void onTouchUp(CanvasView.TouchMode touchMode, StrokeState[] states) {
        if (touchMode == CanvasView.TouchMode.Single) {
            if (drawing) {
                // The commit gets a separate Shape object filled from the preview, not curveOverlay's
                // own instance.
                Shape shape = new Shape();
                shape.copyFrom(getCanvasView().curveOverlay.tool);
                getDrawCanvas().beginDrawShape(getLayerState().layerIndex, shape.shapeType, shape.strokeWidth, shape.rotation, shape.points);
                drawing = false;
            }
        } else {
            getHandTool().onTouchUp(touchMode, states);
        }
    }

    @Override
    public void onTouchEnd(CanvasView.TouchMode touchMode, StrokeState[] states) {
        // A touch end reuses the up handler, so a finished gesture commits the shape the same way.
        onTouchUp(touchMode, states);
    }

    @Override
    public void onTouchCancel(CanvasView.TouchMode touchMode, StrokeState[] states) {
        // Cancel discards the preview instead of committing it: the overlay is cleared, a redraw
        // is requested and the selection animation resumes.
        if (drawing) {
            getCanvasView().curveOverlay.clear();
            getCanvasView().getBinderDoc().redrawRegion(null);
            Sheet layer = getLayer();
            layer.selection.animated = true;
            drawing = false;
        }
        // This is reset even when no shape was in progress.
        getDrawCanvas().editTarget = CanvasView.EditTarget.None;
    }
}
