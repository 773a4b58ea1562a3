/*
 * Draws a curve in two phases on top of ShapeRectTool. Outside curve editing, single touches use
 * the parent's handling; on release, the first two points of the curveOverlay shape become the
 * ends of a three-point curve passed to beginEditCurve, or the overlay is cleared if they are
 * closer than 4. In the EditCurve state, a touch on the control drags point 1 of the overlay, a
 * touch elsewhere discards the overlay, and the next release ends editing. Other touch modes go to
 * the parent.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.CanvasView.EditTarget;
import jp.co.telteno.kakooyo.canvas.CanvasView.TouchMode;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.Shape;
import jp.co.telteno.kakooyo.model.StrokeState;

/**
 * 曲線の描画
 */
public class ShapeCurveTool extends ShapeRectTool {

  @Override
  public int getIcon() {
    return R.mipmap.ic_tool_shape_curve;
  }

  @Override
  public void onTouchDown(TouchMode mode, StrokeState[] state) {
    if ((mode == TouchMode.Single) && (getDrawCanvas().editTarget == EditTarget.EditCurve)) {
      Sheet layer = getLayer();

      FloatPoint p = state[0].position.toFloatPoint();
      layer.viewToRenderPoint(p);
      p.truncate();

      // A hit on the control sets drawing so that moves drag it. A miss clears the overlay,
      // redraws the whole document and resumes the selection animation.
      if (getCanvasView().curveOverlay.hitTestControl(p)) {
        drawing = true;
      } else {
        getCanvasView().curveOverlay.clear();
        // 上位ビューの表示を更新
        getCanvasView().getBinderDoc().redrawRegion(null);

        Selection selection = layer.selection;
        selection.animated = true;
      }
    } else {
      super.onTouchDown(mode, state);
    }
  }

  @Override
  public void attach(CanvasView canvas) {
    super.attach(canvas);
    toolId = ToolManager.ToolId.ShapeCurve;
    shapeType = Shape.ShapeType.Curve;
  }

  @Override
  public void onTouchMove(TouchMode mode, StrokeState[] state) {
    if ((mode == TouchMode.Single) && (getDrawCanvas().editTarget == EditTarget.EditCurve)) {
      if (drawing) {
        Sheet layer = getLayer();

        FloatPoint p = state[0].position.toFloatPoint();
        layer.viewToRenderPoint(p);
        p.truncate();
        // Only index 1 follows the finger; that is the midpoint control in the three-point list
        // given to beginEditCurve.
        getCanvasView().curveOverlay.tool.points.get(1).set(p);
        getCanvasView().curveOverlay.redraw();

        // 上位ビューの表示を更新
        getCanvasView().getBinderDoc().postInvalidate();
      }
    } else {
      super.onTouchMove(mode, state);
    }
  }

  /**
   * フリーハンドを終了して曲線を編集モードに移行する
   * 2点間の距離が短い時は断念して形状削除
   */
  @Override
  public void onTouchUp(TouchMode mode, StrokeState[] state) {

    if (mode == TouchMode.Single) {
      if (getDrawCanvas().editTarget == EditTarget.EditCurve) {
        if (drawing) {
          // The parent's release runs only if a control was being dragged. In either case
          // editTarget returns to None, so one release ends editing.
          super.onTouchUp(mode, state);
        }
        getDrawCanvas().editTarget = EditTarget.None;
      }
      else {
        if (drawing) {
          Shape drawing = getCanvasView().curveOverlay.tool;
          FloatPoint a = new FloatPoint(drawing.points.get(0));
          FloatPoint c = new FloatPoint(drawing.points.get(1));
          float dx = c.x - a.x;
          float dy = c.y - a.y;
          // For example, ends (0,0) and (3,2) are about 3.6 apart, so the curve is dropped; (0,0)
          // and (6,8) are 10 apart, so it is kept with control (3,4).
          if (4.0F <= (float) Math.sqrt(dx * dx + dy * dy)) {
            float hdeg = drawing.rotation;
            int width = drawing.strokeWidth;

            FloatPoint b = new FloatPoint((a.x + c.x) / 2, (a.y + c.y) / 2);

            List<FloatPoint> points = new ArrayList<FloatPoint>();
            points.add(a);
            points.add(b);
            points.add(c);
            getDrawCanvas().beginEditCurve(getLayerState().layerIndex, width, hdeg, points);
          } else {
            getCanvasView().curveOverlay.clear();
            // 上位ビューの表示を更新
            getCanvasView().getBinderDoc().redrawRegion(null);

            Sheet layer = getLayer();
            Selection selection = layer.selection;
            selection.animated = true;
          }
          // Reset only in this branch, after the curve has been either handed to editing or
          // dropped.
          this.drawing = false;
        }
      }
    } else {
      super.onTouchUp(mode, state);
    }
  }

}
