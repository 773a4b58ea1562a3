/*
 * A free-form fill tool: a single-finger drag on a visible layer records a path of render-space
 * points into a temporary overlay shape. Lifting the finger closes that path and commits it as a
 * FillStroke shape on the current layer. It inherits ShapeRectTool's pressTime field, its cancel
 * handling and onTouchEnd, which dispatches to this class's onTouchUp. Touches that are not single
 * go to the Hand tool.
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

public class ShapeFillEncloseTool extends ShapeRectTool {

    @Override
    public int getIcon() { return R.mipmap.ic_tool_shape_fill_enclose; }

    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        this.toolId = ToolId.ShapeFillEnclose;
    }

    @Override
    public BrushSettings3.ToolType getToolMode() { return BrushSettings3.ToolType.Shape; }

    @Override
    public boolean isPreviewable() { return true; }

    @Override
    public boolean isDrawTool() { return true; }

    /**
     * Unlike the parent rectangle tool, this tool asks for no snapshot.
     */
    @Override
    public boolean needsSnapshot() { return false; }

    @Override
    public void onTouchDown(CanvasView.TouchMode touchMode, StrokeState[] states) {
        if (touchMode == CanvasView.TouchMode.Single) {
            Layer lys = getLayerState();
            if (lys.visible) {
                Sheet layer = getLayer();

                FloatPoint pos = states[0].position.toFloatPoint();
                layer.viewToRenderPoint(pos);
                pos.truncate();

                // Set before the preview is built; onTouchMove and onTouchUp act only while this
                // is true.
                drawing = true;
                Sheet selection = layer;
                selection.selection.animated = false;
                BrushSettings3 brush3 = getDrawCanvas().brushStore.getBrush(BrushSettings3.ToolType.Shape);
                PaintState paintState = getDrawCanvas().brushStore.getPalette();


                Shape shape = new Shape();
                shape.mode = Shape.EditMode.Temp;
                shape.shapeType = Shape.ShapeType.Stroke;
                // A fixed 1.0 goes into rotation, which onTouchUp passes to beginDrawShape in that
                // argument position. The rectangle tool stores the converted brush size there
                // instead.
                shape.rotation = 1.0f;
                shape.strokeWidth = paintState.getSettings().toArgb(brush3.color);
                shape.fillColor = getLayerState().layerIndex;
                // Only one point is seeded here; the path grows in onTouchMove.
                shape.points.add(new FloatPoint(pos));
                getCanvasView().curveOverlay.attach(shape);
            } else {
                // On a hidden layer nothing is drawn; only the press time is kept, for the warning
                // in onTouchMove.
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
                FloatPoint prev = shape.points.get(shape.points.size() - 1);
                float dx = pos.x - prev.x;
                float dy = pos.y - prev.y;
                // Straight-line distance from the last stored point, in render units. From (10,10)
                // to (11,12) it is about 2.24, so the point is kept; (11,11) gives about 1.41, so
                // it is dropped.
                float diff = (float)Math.sqrt(dx * dx + dy * dy);
                // only add a point once the touch has moved far enough from the last one
                if (diff > 2.0f) {
                    shape.points.add(pos);
                    getCanvasView().curveOverlay.redraw();
                    getCanvasView().getBinderDoc().postInvalidate();
                }
            } else {
                // The warning appears at most once per press. It needs a move more than 500 ms
                // after a hidden-layer press, and pressTime is then cleared.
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
                Shape shape = new Shape();
                shape.copyFrom(getCanvasView().curveOverlay.tool);

                int size = shape.points.size();

                // close the outline back to its first point
                if (size > 1 && !shape.points.get(0).equalsPoint(shape.points.get(size - 1))) {
                    // For example, a path (0,0),(10,0),(10,10) gets (0,0) appended. A single
                    // point, or a path already ending at its start, is left as it is.
                    FloatPoint first = new FloatPoint(shape.points.get(0));
                    shape.points.add(first);
                }

                // The type is fixed to FillStroke here, whatever type the overlay shape had.
                getDrawCanvas().beginDrawShape(getLayerState().layerIndex, Shape.ShapeType.FillStroke, shape.strokeWidth, shape.rotation, shape.points);
                drawing = false;
            }
        } else {
            getHandTool().onTouchUp(touchMode, states);
        }
    }
}
