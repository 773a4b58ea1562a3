/*
 * Draws a filled ellipse using the drawing inherited from ShapeRectTool, sets the ShapeFillCircle
 * id and the FillCircle shape type in attach, and returns false from needsSnapshot.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.model.Shape;

/**
 * 塗りつぶし楕円の描画
 */
public class ShapeFillCircleTool extends ShapeRectTool {

  @Override
  public int getIcon() {
    return R.mipmap.ic_tool_shape_fill_circle;
  }

  @Override
  public void attach(CanvasView canvas) {
    super.attach(canvas);
    toolId = ToolManager.ToolId.ShapeFillCircle;
    shapeType = Shape.ShapeType.FillCircle;
  }

  @Override
  public boolean needsSnapshot() {
    return false;
  }

}
