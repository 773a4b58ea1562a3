/*
 * A view that draws the current tool's brush into the indicator: either its preview thumbnail
 * scaled by brush size, or a fixed square for fill tools. bindTool stores the owning panel and
 * reads the minimum and maximum thumbnail sizes; onDraw draws nothing until then. In both cases,
 * brush.color is used as an alpha value, not as an RGB color.
 */
package jp.co.telteno.kakooyo.canvas.panel.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.CanvasBitmaps;

/**
 * ブラシパネル：根本・太ブラシアイコン
 *
 */
public class PanelToolBrushBg extends View {

    private WeakReference<PanelTool> tool;
    /**
     * Pixel bounds for the drawn thumbnail side, read from resources in bindTool.
     */
    private int maxSize;
    private int minSize;

    public PanelToolBrushBg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindTool(PanelTool tool) {
        this.tool = new WeakReference<>(tool);

        maxSize = getResources().getDimensionPixelSize(R.dimen.brush_head_thumb_wh_max);
        minSize = getResources().getDimensionPixelSize(R.dimen.brush_head_thumb_wh_min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing before bindTool or when there is no current tool.
        if (tool != null) {

            DrawCanvasView view = (DrawCanvasView) tool.get().getCanvas2();

            BaseTool btool = view.toolSet.getCurrentTool();
            if (btool != null) {
                int w = canvas.getWidth();
                int h = canvas.getHeight();

                switch (btool.toolId) {
                    case Pen:
                    case Marker:
                    case Pencil:
                    case Stamp:
                    case Eraser:
                    case Brush1:
                    case Brush2:
                    case Brush3:
                    case Brush4:
                    case Brush5:
                    case ShapeRect:
                    case ShapeCircle:
                    case ShapeLine:
                    case ShapeCurve:
                    case AirBrush:
                    case AirEraser:
                    case PenIn:
                    case PenOut:
                    case Blur:
                        // サイズに応じて min～max の大きさで描画
                        BrushSettings3.ToolType mode = btool.getToolMode();
                        BrushSettings3 brush = view.brushStore.getBrush(mode);

                        CanvasBitmaps bmp = view.brushStore.getSlot(mode);
                        Bitmap thumb = bmp.previewBitmap;

                        if (brush != null && thumb != null) {
                            // The side grows linearly from minSize at size 0 to maxSize at size
                            // 100; for example, min 20, max 60 and size 50 gives 40*50/100 + 20 =
                            // 40, centered with l = (w - 40)/2.
                            float s = (maxSize - minSize) * brush.size / 100.0f + minSize;
                            Rect rt = new Rect(0, 0, thumb.getWidth(), thumb.getHeight());
                            float l = (w - s) / 2.0f;
                            float t = (h - s) / 2.0f;
                            RectF ft = new RectF(l, t, l + s, t + s);


                            Paint paint = new Paint();
                            // Paint alpha comes from brush.color, so the thumbnail fades with the
                            // brush opacity.
                            paint.setAlpha(brush.color);
                            paint.setAntiAlias(true);
                            canvas.drawBitmap(thumb, rt, ft, paint);
                        }
                        break;
                    case ShapeFillRect:
                    case ShapeFillCircle:
                    case ShapeFillEnclose:
                    case Fill:
                        // サイズ一定&塗りつぶし
                        mode = btool.getToolMode();
                        brush = view.brushStore.getBrush(mode);
                        if (brush != null) {
                            float l = (w - maxSize) / 2.0f;
                            float t = (h - maxSize) / 2.0f;
                            RectF ft = new RectF(l, t, l + maxSize, t + maxSize);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            // The low byte of brush.color becomes the alpha of black; for example,
                            // 128 gives 0x80000000, a half-transparent black square of side
                            // maxSize.
                            paint.setColor((brush.color << 24) & 0xff000000);
                            canvas.drawRect(ft, paint);
                        }
                        break;
                    // Other tools leave the canvas empty, which matches the dimmed indicator.
                    default:
                        return;
                }

            }
        }
    }
}
