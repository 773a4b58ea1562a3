/*
 * Draws the brush preview for the PreviewBrush that bound it, reading that view's public fields on
 * every draw. A background image fills the view, and a square as tall as the view holds the brush:
 * at the right end, or at the left end when alignRight is set. Fill and magic wand tools in size
 * mode get a grey radial gradient with a green ring for the size. Otherwise the brush bitmap, or a
 * palette-coloured oval when there is none, fills the inset square or, when outlined, is drawn at
 * its scaled size. bind must run first, and any exception while drawing is logged and the frame
 * skipped.
 */
package jp.co.telteno.kakooyo.canvas.panel.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatRect;

/******************************************************************************
 * プレビュー表示
 *
 * パネル上に埋め込み
 */
public class PreviewBrushBG extends View {
    //================================================================================
    // Properties
    //================================================================================
    private Bitmap bitmap;
    /**
     * Pixel sizes loaded in bind: margin is the smallest outlined size, inset pads the square and
     * is the smallest ring radius, strokeWidth is the ring width.
     */
    private int inset;
    private int margin;
    private int strokeWidth;

    private WeakReference<PreviewBrush> owner;
    /**
     * Brush image from setup, held only weakly; unlike bitmap, which bind decodes and
     * recycleBitmap frees.
     */
    private WeakReference<Bitmap> bitmapRef;

    //================================================================================
    // Constructor
    //================================================================================
    public PreviewBrushBG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //================================================================================
    // Overrides
    //================================================================================
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            PreviewBrush pvw = owner.get();

            int w = canvas.getWidth();
            int h = canvas.getHeight();

            FloatRect rect = new FloatRect(0, 0, w, h);

            // 背景描画
            if (bitmap != null) {
                int iw = bitmap.getWidth();
                int ih = bitmap.getHeight();
                Paint paint = new Paint();
                paint.setFilterBitmap(true);

                // The background image is stretched over the whole view.
                KKG.drawBitmapRegion(canvas, rect, bitmap,
                        new FloatRect(0, 0, iw, ih), paint);
            }

            // 背景調整
            int offset = w - h;

            // offset is the left edge of the brush square. Example: w 300 and h 100 give 200, the
            // right end; with alignRight, 300 - (200 + 100) = 0, the left end.
            if (pvw.alignRight) {
                offset = w - (offset + h);
            }

            int size = pvw.size;
            int alpha = pvw.alpha;
            BrushSettings3.ToolType type = pvw.brushType;
            float scale = pvw.scale;

            if (pvw.mode == PreviewBrush.SliderMode.Size
                    && (type == BrushSettings3.ToolType.Fill || type == BrushSettings3.ToolType.MagicWand)) {
                // グラデーションでの表示

                float half = h / 2.0F;

                float cx = offset + half;
                float cy = 0 + half;

                // Gradient radius is half the height less the inset: h 100 and inset 4 give 46.
                float rx = half - inset;

                // クリップ
                canvas.save();
                {
                    Path path = new Path();
                    path.addCircle(cx, cy, rx, Path.Direction.CW);
                    // The clip keeps the gradient and ring inside the circle.
                    canvas.clipPath(path);

                    // 描画
                    final int[] colors = {0x00303030, 0x80303030, 0xFF303030};
                    // With null positions the three colours spread evenly from transparent at the
                    // centre to opaque grey at the edge.
                    RadialGradient shader
                            = new RadialGradient(cx, cy, rx, colors, null, Shader.TileMode.CLAMP);

                    Paint paint = new Paint();
                    paint.setShader(shader);
                    canvas.drawCircle(cx, cy, rx, paint);

                    paint.setShader(null);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokeWidth);
                    paint.setColor(Color.GREEN);

                    // Maps size 1..100 onto 0..rx: size 100 gives rx, size 50 with rx 46 gives
                    // 46*49/99, about 22.8, and tiny sizes are raised to inset so the ring stays
                    // visible.
                    float r = rx * (size - 1) / 99.0F;
                    if (r < inset) {
                        r = inset;
                    }
                    canvas.drawCircle(cx, cy, r, paint);
                }
                // The early return after restore skips the brush drawing below.
                canvas.restore();
                // グラデーションでの表示(end)
                return;

            } else if (pvw.outlined && type != BrushSettings3.ToolType.Fill) {
                // アウトライン描画
                float drawSize = margin;

                // Largest outlined size is the height less the inset on both sides, cut to 80% for
                // stamps and the numbered brushes.
                float fixedSize = h - (inset * 2);
                switch (type) {
                    case Stamp:
                    case Brush1:
                    case Brush2:
                    case Brush3:
                    case Brush4:
                    case Brush5:
                        fixedSize *= 0.8;
                        break;
                    default:
                        break;
                }

                // The scaled size is held between margin and fixedSize: with h 100 and inset 4,
                // size 30 at scale 2.0 gives 60 and stays, while size 80 gives 160 and is cut to
                // 92.
                float scaledSize = size * scale;

                drawSize = (scaledSize < drawSize) ? drawSize : scaledSize;
                drawSize = (drawSize > fixedSize) ? fixedSize : drawSize;

                // サイズ
                float ch = (h - drawSize) / 2;

                // ch centres the brush in the square: h 100 and drawSize 60 give 20 on each side.
                float left = offset + ch;
                float top = 0 + ch;

                rect = new FloatRect(left, top, drawSize, drawSize);
                // アウトライン描画(end)

            } else {
                // 通常表示

                rect = new FloatRect(offset + inset, 0 + inset, h - (inset * 2), h - (inset * 2));
            }

            // ブラシ表示
            if (bitmapRef != null) {
                // ビットマップを書き出し
                Bitmap bb = bitmapRef.get();

                int rw = bb.getWidth();
                int rh = bb.getHeight();

                // アルファ値指定
                Paint paint = new Paint();

                if (pvw.tinted) {
                    // SRC_IN keeps the bitmap's shape but replaces its colour with the ink colour,
                    // using alpha only when alphaEnabled.
                    int alphaVal = pvw.alphaEnabled ? alpha : 255;

                    int col = pvw.palette.toArgb(alphaVal);
                    paint.setColorFilter(new PorterDuffColorFilter(col, PorterDuff.Mode.SRC_IN));

                } else {
                    // 色調変更しない場合、αだけ対応
                    if (pvw.alphaEnabled) {
                        // An untinted bitmap keeps its own colours and only takes the paint alpha.
                        paint.setAlpha(alpha);
                    }
                }

                paint.setFilterBitmap(true);

                KKG.drawBitmapRegion(canvas, rect, bb,
                        new FloatRect(0, 0, rw, rh), paint);

            } else {
                // パレット色

                // ペイント作成
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);

                // 色セット
                int alphaVal = pvw.alphaEnabled ? alpha : 255;
                // Without a brush bitmap, the preview is an anti-aliased oval in the ink colour.
                paint.setColor(pvw.palette.toArgb(alphaVal));
                paint.setAntiAlias(true);

                canvas.drawOval(rect.toRectF(), paint);
            }
            // ブラシ表示(end)

        } catch (Exception e) {
            // ブラシプレビュー表示のエラーは無視
            Utils.logDebug("PreviewBrushBG", "********** REMOVE BEFORE PREVIEW **********");
        }
    }

    //================================================================================
    // Methods
    //================================================================================
    public void recycleBitmap() {
        if (bitmap != null) {
            // Frees only the decoded background, never the brush bitmap held by bitmapRef.
            bitmap.recycle();
            bitmap = null;
        }
    }

    /** アタッチ */
    public void bind(PreviewBrush view, Bitmap bitmap) {
        owner = new WeakReference<PreviewBrush>(view);
        if (bitmap != null) {
            // A null bitmap leaves bitmapRef as it was, so a brush image from an earlier bind
            // stays in use.
            bitmapRef = new WeakReference<Bitmap>(bitmap);
        }

        Resources res = this.getResources();

        // 背景画像
        this.bitmap = BitmapFactory.decodeResource(res, R.mipmap.ic_preview_brush);
        // alignRight is read from the owner, so PreviewBrush must set its fields first; the
        // flipped result replaces the decoded image, which is recycled.
        if (owner.get().alignRight) {
            Bitmap bb = KKG.flip(this.bitmap, 1);
            this.bitmap.recycle();
            this.bitmap = bb;
        }

        // ハードウェア使用不可
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Dimension sizes are read once here, so drawing before bind would use zeros.
        margin = res.getDimensionPixelSize(R.dimen.dp1);
        inset = res.getDimensionPixelSize(R.dimen.dp2);
        strokeWidth = res.getDimensionPixelSize(R.dimen.dp4);
    }
}
