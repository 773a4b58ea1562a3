/*
 * Draws an ellipse using the drawing inherited from ShapeRectTool; attach only swaps in the
 * ShapeCircle tool id and the Circle shape type after the parent's setup.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.model.Shape;

/**
 * 楕円の描画
 */
public class ShapeCircleTool extends ShapeRectTool {

  @Override
  public int getIcon() {
    return R.mipmap.ic_tool_shape_circle;
  }

  @Override
  public void attach(CanvasView canvas) {
    super.attach(canvas);
    toolId = ToolManager.ToolId.ShapeCircle;
    shapeType = Shape.ShapeType.Circle;
  }

}
