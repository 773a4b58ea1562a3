/*
 * Draws the colour preview. The first layer is a white rounded frame inset by the dp2 size. Inside
 * it is a second rounded rectangle, inset by the same amount again, filled with the working
 * palette colour at full alpha. Nothing is drawn until bindPanel stores the panel.
 */
package jp.co.telteno.kakooyo.canvas.panel.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;

//カラーパレットの背景
public class PanelColorPaletteBg extends View {
    /**
     * Set by bindPanel. onDraw draws nothing while it is null.
     */
    private WeakReference<PanelColor> panelRef;

    public PanelColorPaletteBg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindPanel(PanelColor panel) {
        //関連付け先を保存する
        panelRef = new WeakReference<PanelColor>(panel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (panelRef == null) {
            return;
        }

        //サイズを調べる
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        Paint p = new Paint();
        p.setColor(0xFFFFFFFF);

        //パレットの枠を描く
        int gap = getResources().getDimensionPixelSize(R.dimen.dp2);
        int rad = getResources().getDimensionPixelSize(R.dimen.dp4);
        RectF rect = new RectF(0, 0, w, h);
        // Example: with w = 100 and a 2 px gap, the white frame spans 2..98 and the colour fill
        // spans 4..96.
        rect.inset(gap, gap);
        canvas.drawRoundRect(rect, rad, rad, p);

        //現在の色を描く
        DrawCanvasView view = (DrawCanvasView)(panelRef.get().getCanvas2());
        // toArgb(0xFF) makes the fill fully opaque.
        p.setColor(view.brushStore.getPalette().getSettings().toArgb(0xFF));
        rect.inset(gap, gap);
        canvas.drawRoundRect(rect, rad, rad, p);
    }
}
