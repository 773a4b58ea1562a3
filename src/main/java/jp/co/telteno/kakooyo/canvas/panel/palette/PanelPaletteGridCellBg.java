/*
 * View that draws one palette color as a swatch: a white rounded rectangle with a thin black
 * outline, and the color as a smaller rounded rectangle inside it. Selection shrinks the whole
 * swatch by an extra inset on each side. setColor stores the color with alpha forced to 255, and
 * callers invalidate to redraw.
 */
package jp.co.telteno.kakooyo.canvas.panel.palette;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.RgbColor;

public class PanelPaletteGridCellBg extends View {

    private ArgbColor painter = new ArgbColor();
    private int padding;
    private int inset;
    private int radius;
    private boolean selected;

    public void setColor(RgbColor color, boolean selected) {
        this.painter.setRgbAlpha(color, 255);
        this.selected = selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while the stored alpha is 0.
        if(this.painter.alpha != 0) {
            float w = canvas.getWidth();
            float h = canvas.getHeight();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            int ofs = this.selected ? this.inset : 0;
            RectF rect = new RectF(0, 0, w, h);
            // Example with inset 4 px: the frame is inset 4 px on each side when unselected and 8
            // px when selected, and the color fill sits a further 4 px inside the frame.
            rect.inset(this.inset + ofs, this.inset + ofs);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, this.radius, this.radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);
            canvas.drawRoundRect(rect, this.radius, this.radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(this.painter.toArgb());
            rect.inset(this.inset, this.inset);
            canvas.drawRoundRect(rect, this.radius, this.radius, paint);
        }
    }

    public PanelPaletteGridCellBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.padding = this.getResources().getDimensionPixelSize(R.dimen.dp1);
        // The same dp2 inset sets both the outer margin and the white gap between the frame and
        // the color.
        this.inset = this.getResources().getDimensionPixelSize(R.dimen.dp2);
        this.radius = this.getResources().getDimensionPixelSize(R.dimen.dp4);
    }
}
