/*
 * Eyedropper that shows a loupe above the finger while dragging and, on release, sets the palette
 * color to the sampled canvas pixel. attach builds the loupe view and reads its pixel size; touch
 * down adds it to the canvas pane, and each down or move calls placeLoupe to move it and sample
 * the composite image, flattened onto white. Touch up pushes an undo command, applies the color,
 * refreshes the panels and removes the loupe. Points outside the canvas hide the loupe and make
 * release leave the palette unchanged; multi-touch goes to the hand tool.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.PaletteEdit;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.StrokeState;

/**
 * スポイトツール
 */
public class DropperTool extends BaseTool {

    /**
     * Created in attach and set to null by reset; the touch handlers require attach to have run
     * since the last reset.
     */
    private LoupeView loupe;
    /**
     * Pixel size from dimension resources, used both for the layout params and to offset the loupe
     * above the touch point.
     */
    private FloatSize loupeSize = new FloatSize();

    /**
     * Draws the sampled color as a filled oval, then the loupe frame bitmap stretched over the
     * whole view.
     */
    public class LoupeView extends View {

        private Bitmap loupeBitmap;
        private int ringWidth;

        public boolean isTransparent;
        public int sampleColor;

        public LoupeView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * ringWidth is the pixel size of R.dimen.dp1 and insets the color oval.
         */
        public void loadBitmap()
        {
            Resources rc = getResources();
            loupeBitmap = BitmapFactory.decodeResource(rc, R.mipmap.ic_dropper_loupe);
            ringWidth = rc.getDimensionPixelSize(R.dimen.dp1);
        }

        /**
         * Only stores the values; placeLoupe calls invalidate afterwards to redraw.
         */
        public void setSample(int color, boolean transparent) {
            sampleColor = color;
            isTransparent = transparent;
        }

        public void recycleBitmap() {
            if (loupeBitmap != null) {
                loupeBitmap.recycle();
                loupeBitmap = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            // A transparent sample (touch outside the canvas) draws no color, only the frame.
            if (! isTransparent) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(sampleColor);
                // The oval is inset by ringWidth on every side of the view.
                RectF bounds = new RectF(ringWidth, ringWidth, w - ringWidth, h - ringWidth);
                canvas.drawOval(bounds, paint);
            }

            if (loupeBitmap != null) {
                int iw = loupeBitmap.getWidth();
                int ih = loupeBitmap.getHeight();

                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                // The whole bitmap is scaled to the view size, with filtering to smooth the
                // scaling.
                canvas.drawBitmap(loupeBitmap, new Rect(0, 0, iw, ih), new Rect(0, 0, w, h), paint);
            }
        }
    }

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_dropper;
    }
    
    @Override
    public void onTouchDown(CanvasView.TouchMode mode, StrokeState[] pointers) {
        if (mode == CanvasView.TouchMode.Single) {
            // The tilt field is used as the touch point in view coordinates; placeLoupe converts
            // it to canvas coordinates for sampling.
            FloatPoint pt = new FloatPoint(pointers[0].tilt);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) loupeSize.width, (int) loupeSize.height);
            // The loupe is added on each single-touch down and removed again in onTouchUp or
            // onTouchCancel.
            getCanvasView().paneRef.get().addView(loupe, params);
            placeLoupe(pt);
        } else {
            getHandTool().onTouchDown(mode, pointers);
        }
    }

    private void placeLoupe(FloatPoint pt) {
        // Centres the loupe horizontally and puts its bottom edge at the touch point, so it sits
        // above the finger.
        float x = pt.x - loupeSize.width / 2;
        float y = pt.y - loupeSize.height;
        loupe.setTranslationX(x);
        loupe.setTranslationY(y);

        // viewToCanvas converts the point in place, so a copy keeps the caller's view-space point
        // unchanged.
        pt = new FloatPoint(pt);
        getCanvasView().viewToCanvas(pt);
        Sheet layer = getLayer();
        int visibility;
        int sampleColor;
        boolean isTransparent;
        // Android's Bitmap.getPixel throws for coordinates outside the bitmap, so sampling happens
        // only inside the render resolution.
        if (0 <= pt.x && pt.x < layer.renderReso.width &&
                0 <= pt.y && pt.y < layer.renderReso.height) {
            sampleColor = layer.compositeImage.getBitmap().getPixel((int)pt.x, (int)pt.y);

            // 白背景に合成した色を取得する
            ArgbColor sample = new ArgbColor(sampleColor);
            float r = sample.red / 255.0f;
            float g = sample.green / 255.0f;
            float b = sample.blue / 255.0f;
            float a = sample.alpha / 255.0f;
            // Blends each channel over white: c·a + 1·(1−a). E.g. pure red at alpha 128 gives r =
            // 1.0 → 255 and g = b ≈ 0.498 → 127, so the loupe shows (255,127,127) fully opaque.
            r = r * a + 1.0f * (1.0f-a);
            g = g * a + 1.0f * (1.0f-a);
            b = b * a + 1.0f * (1.0f-a);
            a = 1.0f;
            // Casting to int truncates, so channels round down.
            sample.set((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255));
            sampleColor = sample.toArgb();

            visibility = View.VISIBLE;
            isTransparent = false;
        } else {
            // Outside the canvas the loupe is hidden and marked transparent, which makes onTouchUp
            // skip the color change.
            sampleColor = 0x00000000;
            visibility = View.INVISIBLE;
            isTransparent = true;
        }
        loupe.setSample(sampleColor, isTransparent);

        loupe.setVisibility(visibility);
        loupe.invalidate();
    }

    @Override
    public void onTouchMove(CanvasView.TouchMode mode, StrokeState[] pointers) {
        if (mode == CanvasView.TouchMode.Single) {
            FloatPoint pt = new FloatPoint(pointers[0].tilt);
            placeLoupe(pt);
        } else {
            getHandTool().onTouchMove(mode, pointers);
        }
    }

    @Override
    public void onTouchUp(CanvasView.TouchMode mode, StrokeState[] pointers) {
        if (mode == CanvasView.TouchMode.Single) {
            // The color is applied only if the last sampled point was inside the canvas.
            if (! loupe.isTransparent) {
                PaintState paint = getDrawCanvas().brushStore.getPalette();
                // The undo command is filled from the palette while it still holds the old color
                // and is pushed before applySettings changes it.
                PaletteEdit command = new PaletteEdit();
                Sheet sheet = getDrawCanvas().sheets.getActiveSheet();
                command.attach(getDrawCanvas(), sheet.viewId);
                command.setPalette(paint, false);
                sheet.undoManager.pushAddUndo(command, null);
                paint.applySettings(new RgbColor(loupe.sampleColor));
                paint.name = null;
                // Panels are refreshed so the new palette color shows in the UI.
                getDrawCanvas().getPanelCtrl().updatePanelStates((List) null, -1);
            }
            getCanvasView().paneRef.get().removeView(loupe);
        } else {
            getHandTool().onTouchUp(mode, pointers);
        }
    }

    @Override
    public void onTouchEnd(CanvasView.TouchMode mode, StrokeState[] pointers) {
        // Ending the touch applies the color just as a release does.
        onTouchUp(mode, pointers);
    }

    @Override
    public void onTouchCancel(CanvasView.TouchMode mode, StrokeState[] pointers) {
        // Cancel only removes the loupe; the palette keeps its color.
        getCanvasView().paneRef.get().removeView(loupe);
    }

    /**
     * 対応ツール
     */
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.Dropper;

        // The loupe is built with the application context and its frame bitmap loaded up front.
        loupe = new LoupeView(getCanvasView().getActivity().getApplicationContext(), null);
        loupe.loadBitmap();

        Resources rc = getCanvasView().getResources();
        loupeSize.width = rc.getDimensionPixelSize(R.dimen.dropper_loupe_w);
        loupeSize.height = rc.getDimensionPixelSize(R.dimen.dropper_loupe_h);
    }

    /**
     * ごみ出し
     */
    @Override
    public void reset() {
        // Frees the loupe bitmap and drops the view; attach must run again before the tool is
        // used.
        if (loupe != null) {
            loupe.recycleBitmap();
            loupe = null;
        }
    }

}
