/*
 * Square saturation/value picker for the color chooser: it paints a field at the palette's current
 * hue, with saturation rising left to right and value rising bottom to top, and marks the current
 * color with a ring. Touches are mapped to a color by colorAt, which keeps the palette's hue and
 * applies the new color to the palette. A gesture snapshots the palette on down, applies each
 * move, and on up, pointer-up or cancel saves the palette, notifies the host and pushes one undo
 * record with the snapshot. attachView must run before drawing or touch handling, since both reach
 * the host through the reference it sets.
 */
package jp.co.telteno.kakooyo.popup.colchooser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.PaletteEdit;
import jp.co.telteno.kakooyo.model.HsvColor;
import jp.co.telteno.kakooyo.model.PaintState;

public class ColChooserSpace extends View {

	/**
	 * Stroke widths of the marker ring, read from dimension resources in attachView.
	 */
	private int innerStrokeWidth;
	private int outerStrokeWidth;
	private WeakReference<ColChooserView> viewRef;
	/**
	 * True only between a down that was accepted and the end of that gesture; moves and ups are
	 * ignored otherwise.
	 */
	private boolean dragging;
	/**
	 * Palette at gesture start, used as the undo state.
	 */
	private PaintState dragSnapshot = new PaintState();

	public ColChooserSpace(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	/**
	 * Maps a touch point to a color at the given hue, with x and y first clamped into the view.
	 * Example with a 200x100 view and a touch at (50,25): sat = 255*50/200 = 63 and val =
	 * 255*75/100 = 191. A view of zero width or height yields saturation and value 0.
	 */
	HsvColor colorAt(int x, int y, int hue) {
		int w = getWidth();
		int h = getHeight();
		int sat = 0;
		int val = 0;

		if (w != 0 && h != 0) {
			if (x < 0)
				x = 0;
			if (x > w)
				x = w;
			if (y < 0)
				y = 0;
			if (y > h)
				y = h;

			sat = 255 * x / w;
			if (sat > 255)
				sat = 255;

			// y is inverted so the top edge gives value 255 and the bottom edge gives 0.
			val = 255 * (h - y) / h;
			if (val < 0)
				val = 0;
		}

		return new HsvColor(hue, sat, val);
	}

	public ColChooserHost getHost() {
		return viewRef.get().getHost();
	}

	public void attachView(ColChooserView aView) {
		viewRef = new WeakReference<ColChooserView>(aView);
		Resources res = getResources();
		innerStrokeWidth = res.getDimensionPixelSize(R.dimen.dp2);
		outerStrokeWidth = res.getDimensionPixelSize(R.dimen.dp4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until attachView has run or while the host has no canvas.
		if (viewRef == null)
			return;

		DrawCanvasView cv = getHost().getCanvas();
		if (cv == null)
			return;

		int w = canvas.getWidth();
		int h = canvas.getHeight();

		// The field is drawn as 40 vertical strips, each with a flat saturation and a
		// top-to-bottom gradient from value 255 to 0. With w=400, strip 3 covers x 30 to 40 at sat
		// = 255*3/40 = 19.
		final int SPLIT_H = 40;
		HsvColor hsv0 = new HsvColor();
		HsvColor hsv1 = new HsvColor();
		PaintState state = cv.brushStore.getPalette();
		int hue = state.getParams().hue;

		Paint p = new Paint();
		RectF rect = new RectF();
		for (int i = 0; i < SPLIT_H; ++i) {
			int x0 = w * i / SPLIT_H;
			int x1 = w * (i + 1) / SPLIT_H;
			int sat = 255 * i / SPLIT_H;
			hsv0.setHsv(hue, sat, 255);
			hsv1.setHsv(hue, sat, 0);

			p.setShader(new LinearGradient(x0, 0, x0, h, hsv0.toRgb().toArgb(255), hsv1.toRgb().toArgb(255), Shader.TileMode.CLAMP));
			rect.set(x0, 0, x1, h);
			canvas.drawRect(rect, p);
		}

		// The marker position inverts colorAt: saturation 255 lands at the right edge and value
		// 255 at the top, where my is 0.
		int mx = w * state.getParams().saturation / 255;
		int my = h * (255 - state.getParams().value) / 255;
		p.setShader(null);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(outerStrokeWidth);
		p.setColor(0xFF000000);
		// A wide black ring with a narrower white ring of the same radius over it stays visible on
		// both light and dark parts of the field.
		canvas.drawCircle(mx, my, outerStrokeWidth * 2, p);
		p.setStrokeWidth(innerStrokeWidth);
		p.setColor(0xFFFFFFFF);
		canvas.drawCircle(mx, my, outerStrokeWidth * 2, p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv == null)
			return true;

		int act = ev.getAction();
		int x = (int)ev.getX();
		int y = (int)ev.getY();
		switch (act & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A gesture only starts when the canvas has no pending work; otherwise the following
			// moves and ups do nothing.
			if (!cv.hasPendingWork()) {
				dragging = true;
				cv.setTouchMode(CanvasView.TouchMode.Other);
				PaintState state = cv.brushStore.getPalette();
				dragSnapshot.copyBasicFrom(state);
				// The palette's own hue is passed in, so touching the field changes only
				// saturation and value.
				state.applyParams(colorAt(x, y, state.getParams().hue));
				getHost().sendCommand(1572798);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				PaintState state = cv.brushStore.getPalette();
				state.applyParams(colorAt(x, y, state.getParams().hue));
				getHost().sendCommand(1572798);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		// Lifting a second finger also ends the gesture and commits it.
		case MotionEvent.ACTION_POINTER_UP:
			if (dragging) {
				int aFlags = 0x17ffbe;
				PaintState state = cv.brushStore.getPalette();
				// Editing a named palette clears the name and adds the extra flag bit to the
				// command.
				if (state.name != null) {
					aFlags |= 134217728;
					state.name = null;
				}
				cv.brushStore.savePalette();
				getHost().sendCommand(aFlags);
				dragging = false;
				// dragging is cleared before the undo record is built, and the record uses the
				// snapshot from the down event.
				PaletteEdit rec = new PaletteEdit();
				Sheet sh = cv.sheets.getActiveSheet();
				rec.attach(cv, sh.viewId);
				rec.setPalette(dragSnapshot, true);
				sh.undoManager.pushAddUndo(rec, null);
				cv.setTouchMode(CanvasView.TouchMode.None);
			}
			break;
		}
		// Every event is consumed, so the view gets the whole gesture even when no drag started.
		return true;
	}
}
