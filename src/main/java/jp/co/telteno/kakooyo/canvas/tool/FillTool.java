/*
 * Flood fill triggered by a tap on the active layer. Touch down inside the visible layer's bounds
 * records the canvas point and the starting touch point; a move of 8 or more density-independent
 * units cancels the fill; touch up calls seedFill with a tolerance derived from brush size. On a
 * hidden layer, down sets notAllowed and the release shows a toast instead. Multi-touch goes to
 * the hand tool.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.view.KKToastView;

/**
 * 塗りつぶしツール
 */
public class FillTool extends BaseTool {

    /**
     * Set on single touch down when the layer is hidden, and cleared once onTouchUp has shown the
     * toast.
     */
    private boolean notAllowed;

    /**
     * Position passed to seedFill, taken from the pointer's position field.
     */
    private FloatPoint fillPoint = new FloatPoint();
    /**
     * Touch point at down, taken from tilt; moves measure their distance from here.
     */
    private FloatPoint dragOrigin = new FloatPoint();

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_fill;
    }
    
    @Override
    public void onTouchDown(CanvasView.TouchMode mode, StrokeState[] pointers) {
        if (mode == CanvasView.TouchMode.Single) {
        	notAllowed = false;
            Layer layer = getLayerState();
            if (!layer.visible) {
        	   notAllowed = true;
        	   return;
            }
            FloatPoint p = new FloatPoint(pointers[0].position.x, pointers[0].position.y );
            // A tap outside the layer bounds leaves drawing false, so release fills nothing.
            if (layer.bounds.contains(p)) {
                fillPoint.set(p);
                dragOrigin.set(pointers[0].tilt);
                drawing = true;
            }
        } else {
            getHandTool().onTouchDown(mode, pointers);
        }
    }

    @Override
    public void onTouchMove(CanvasView.TouchMode mode, StrokeState[] pointers) {
        if (mode == CanvasView.TouchMode.Single) {
            if (drawing) {
                float dx = pointers[0].tilt.x - dragOrigin.x;
                float dy = pointers[0].tilt.y - dragOrigin.y;
                // Distance is divided by density to get density-independent units, skipped if
                // density is 0; e.g. density 2 and a 16 px drag gives 8, which cancels the fill.
                double delta = Math.sqrt(dx * dx + dy * dy);
                if (getActivity().density != 0) {
                    delta /= getActivity().density;
                }

                // 指が動いたら塗りつぶしを取り消す
                if (delta >= 8) {
                    drawing = false;
                }
            }
        } else {
            getHandTool().onTouchMove(mode, pointers);
        }
    }

    @Override
    public void onTouchUp(CanvasView.TouchMode mode, StrokeState[] pointers) {
        if (mode == CanvasView.TouchMode.Single) {
            if (drawing) {
                BrushSettings3 brush = getDrawCanvas().brushStore.getBrush(getToolMode());
                PaintState paint = getDrawCanvas().brushStore.getPalette();
                // Maps brush size to tolerance with integer math before the float conversion: size
                // 1 → 4, size 50 → 49·316/99 = 156 → 160, size 100 → 320.
                int slider = brush.size - 1;
                float tolerance = slider * 316 / 99 + 4;
                getDrawCanvas().seedFill(fillPoint, getLayerState().layerIndex, paint.getSettings(), brush.color, null, 0, tolerance);
                drawing = false;
            } else if (notAllowed) {
	       getCanvasView().getToastView().enqueueShow(
		    KKToastView.Theme.Dark,
		    KKToastView.Position.Upper,
		    getCanvasView().getResources().getString(R.string.label_not_ly_tool_op),
		3000 );
		notAllowed = false;
	    }
        } else {
            getHandTool().onTouchUp(mode, pointers);
        }
    }

    @Override
    public void onTouchEnd(CanvasView.TouchMode mode, StrokeState[] pointers) {
        onTouchUp(mode, pointers);
    }

    @Override
    public void onTouchCancel(CanvasView.TouchMode mode, StrokeState[] pointers) {
        // Cancel drops a pending fill; notAllowed is left as is.
        if (drawing) {
            drawing = false;
        }
    }

    /**
     * 水彩筆、指先など、描画に参加しないツール判定
     */
    @Override
    public boolean isDrawTool() {
        return true;
    }

    @Override
    public boolean isSelectionAllowed(boolean hasSelection) {
        return true;
    }
    
    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.Fill;
    }
    
    /**
     * 対応ツール
     */
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.Fill;
    }

    @Override
    public boolean isPreviewable() {
        return true;
    }

    @Override
    public boolean needsSnapshot() {
        return true;
    }
}
