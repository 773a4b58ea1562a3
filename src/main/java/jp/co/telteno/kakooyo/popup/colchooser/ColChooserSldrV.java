/*
 * Value (brightness) slider for the color chooser: a vertical slider whose track runs from value 0
 * at the bottom to 255 at the top, at the palette's hue and saturation. refreshFromCanvas reacts
 * to its own flag bits from ColChooserView.refresh to redraw that track or move the thumb. A drag
 * writes the slider value into the palette's value on start and on each move. It snapshots the
 * palette at the start so that the end, or a cancel, can save the palette, notify the host and
 * push a single undo record holding the pre-drag color.
 */
package jp.co.telteno.kakooyo.popup.colchooser;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.PaletteEdit;
import jp.co.telteno.kakooyo.model.HsvColor;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.view.KKSliderView;

public class ColChooserSldrV extends KKSliderView {

	/**
	 * Weak link to the owning chooser, used by getHost.
	 */
	private WeakReference<ColChooserView> viewRef;
	/**
	 * Palette copied at drag start; it becomes the state restored by undo.
	 */
	private PaintState snapshot = new PaintState();

	public ColChooserSldrV(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public ColChooserHost getHost() {
		return viewRef.get().getHost();
	}

	public void refreshFromCanvas(int aFlags) {
		if (viewRef == null)
			return;

		DrawCanvasView cv = getHost().getCanvas();
		if (cv != null) {
			// Bit 0x200 rebuilds the track from two colors at the palette's hue and saturation,
			// with value 0 and 255. BOTTOM_TOP puts the dark end at the bottom.
			if ((aFlags & 0x200) != 0) {
				PaintState state = cv.brushStore.getPalette();
				int[] colors = new int[2];
				HsvColor hsv = new HsvColor(state.getParams());
				hsv.value = 0;
				colors[0] = hsv.toRgb().toArgb(255);
				hsv.value = 255;
				colors[1] = hsv.toRgb().toArgb(255);
				GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
				findViewById(R.id.sldr_bg).setBackground(grad);
			}
			// Bit 0x400 moves the thumb to the palette's value.
			if ((aFlags & 0x400) != 0) {
				PaintState state = cv.brushStore.getPalette();
				value = state.getParams().value;
				refreshThumb();
			}
		}
	}

	public void attachView(ColChooserView aView) {
		super.findViews();

		viewRef = new WeakReference<ColChooserView>(aView);
		// The range is declared from 255 down to 0, the reverse of the saturation slider, so it
		// lines up with a track that is bright at the top.
		vertical = true;
		minValue = 255;
		maxValue = 0;
		value = 0;
	}

	@Override
	public void onDragStart() {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv != null) {
			cv.setTouchMode(CanvasView.TouchMode.Other);

			PaintState state = cv.brushStore.getPalette();
			// Taken before the palette changes, so undo returns to the pre-drag color.
			snapshot.copyBasicFrom(state);

			HsvColor hsv = state.getParams();
			hsv.value = value;
			state.applyParams(hsv);
			getHost().sendCommand(1570994);
		}
	}

	@Override
	public void onDragMove() {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv != null) {
			PaintState state = cv.brushStore.getPalette();
			HsvColor hsv = state.getParams();
			hsv.value = value;
			state.applyParams(hsv);
			getHost().sendCommand(1570994);
		}
	}

	@Override
	public void onDragEnd() {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv != null) {
			int aFlags = 0x17f8b2;
			PaintState state = cv.brushStore.getPalette();
			// Value is read back from the palette so the thumb matches what was stored.
			value = state.getParams().value;
			// Only a named palette gets the extra flag bit, and its name is cleared because it has
			// been edited.
			if (state.name != null) {
				aFlags |= 134217728;
				state.name = null;
			}
			cv.brushStore.savePalette();
			getHost().sendCommand(aFlags);

			// The whole drag becomes one undo entry on the active sheet, built from the snapshot.
			PaletteEdit rec = new PaletteEdit();
			Sheet sh = cv.sheets.getActiveSheet();
			rec.attach(cv, sh.viewId);
			rec.setPalette(snapshot, true);
			sh.undoManager.pushAddUndo(rec, null);

			cv.setTouchMode(CanvasView.TouchMode.None);
		}
	}

	@Override
	public void onDragCancel() {
		// A cancel commits the drag and its undo record just as a normal end does.
		onDragEnd();
	}

	@Override
	public boolean canDrag() {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv == null)
			return false;
		// Dragging is refused when there is no canvas or while it has pending work.
		return !cv.hasPendingWork();
	}
}
