/*
 * Saturation slider for the color chooser: a horizontal 0–255 slider whose track shows the current
 * hue and value running from no saturation to full. refreshFromCanvas redraws the track or moves
 * the thumb from the canvas palette, depending on flag bits passed down by ColChooserView.refresh.
 * A drag runs onDragStart, onDragMove, then onDragEnd or onDragCancel, and each step writes the
 * slider value into the palette's saturation. The start keeps a copy of the palette so the end can
 * push one undo record for the whole drag. attachView sets the view reference that getHost and
 * every drag method go through.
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

public class ColChooserSldrS extends KKSliderView {

	/**
	 * Weak link back to the owning chooser; getHost reaches the host through it.
	 */
	private WeakReference<ColChooserView> viewRef;
	/**
	 * Palette as it was when the current drag began; onDragEnd gives it to the undo record so undo
	 * brings back the pre-drag color.
	 */
	private PaintState snapshot = new PaintState();

	public ColChooserSldrS(Context ctx, AttributeSet attrs) {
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
			// Bit 0x80 rebuilds the track from two colors at the palette's hue and value, with
			// saturation 0 and 255, blended left to right. The track thus previews each saturation
			// the thumb can pick.
			if ((aFlags & 0x80) != 0) {
				PaintState state = cv.brushStore.getPalette();

				HsvColor hsv = new HsvColor(state.getParams());
				int[] colors = new int[2];
				hsv.saturation = 0;
				colors[0] = hsv.toRgb().toArgb(255);
				hsv.saturation = 255;
				colors[1] = hsv.toRgb().toArgb(255);
				GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

				findViewById(R.id.sldr_bg).setBackground(grad);
			}
			// Bit 0x100 moves the thumb to the palette's saturation without sending a command
			// back.
			if ((aFlags & 0x100) != 0) {
				PaintState state = cv.brushStore.getPalette();
				value = state.getParams().saturation;
				refreshThumb();
			}
		}
	}

	public void attachView(ColChooserView aView) {
		// Child views are located first, then the range 0 to 255 is set to match HsvColor
		// saturation, so value can be written straight into the palette.
		super.findViews();
		viewRef = new WeakReference<ColChooserView>(aView);
		vertical = false;
		minValue = 0;
		maxValue = 255;
		value = 0;
	}

	@Override
	public void onDragStart() {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv != null) {
			cv.setTouchMode(CanvasView.TouchMode.Other);

			PaintState state = cv.brushStore.getPalette();
			// The snapshot is taken before the first change, so the undo record holds the color
			// from before the drag.
			snapshot.copyBasicFrom(state);

			HsvColor hsv = state.getParams();
			hsv.saturation = value;
			state.applyParams(hsv);
			getHost().sendCommand(1571372);
		}
	}

	@Override
	public void onDragMove() {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv != null) {
			PaintState state = cv.brushStore.getPalette();
			HsvColor hsv = state.getParams();
			hsv.saturation = value;
			state.applyParams(hsv);
			getHost().sendCommand(1571372);
		}
	}

	@Override
	public void onDragEnd() {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv != null) {
			int aFlags = 0x17fa2c;
			PaintState state = cv.brushStore.getPalette();
			// Saturation is read back from the palette so the thumb rests on the value the palette
			// actually stored.
			value = state.getParams().saturation;
			// Editing a named palette clears its name, and the extra flag bit is added only in
			// that case.
			if (state.name != null) {
				aFlags |= 134217728;
				state.name = null;
			}
			cv.brushStore.savePalette();
			getHost().sendCommand(aFlags);

			// One undo record per drag is built from the snapshot and goes onto the active sheet's
			// undo stack after the palette is saved.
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
		// A cancelled drag is committed just like a finished one, undo record included.
		onDragEnd();
	}

	@Override
	public boolean canDrag() {
		DrawCanvasView cv = getHost().getCanvas();
		if (cv == null)
			return false;
		// A drag cannot start without a canvas or while the canvas reports pending work.
		return !cv.hasPendingWork();
	}

}
