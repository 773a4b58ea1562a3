/*
 * A horizontal slider that edits the green channel, 0 to 255, of the canvas's current palette
 * colour. attach must run first: until then onFlagsChanged returns at once, and popup() needs
 * chooserView. onDragStart fills savedState from the palette before the first change. Each drag
 * step writes value into green and asks the host to redraw, and onDragEnd saves the palette and
 * pushes a PaletteEdit built from savedState onto the active sheet's undo stack. onFlagsChanged
 * repaints the gradient on bit 0x2000 and moves the thumb on bit 0x4000.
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
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.view.KKSliderView;

public class ColChooserSldrG extends KKSliderView
{
	private WeakReference<ColChooserView> chooserView;
	/**
	 * The palette as it stood before the current drag. It is handed to the PaletteEdit pushed at
	 * drag end.
	 */
	private PaintState savedState = new PaintState();

	public ColChooserHost popup() { return chooserView.get().getHost(); }

	public ColChooserSldrG(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void onFlagsChanged(int flags)
	{
		if (null == chooserView)
		{
			return;
		}

		DrawCanvasView canvas = popup().getCanvas();
		if (canvas == null)
		{
			return;
		}

		if ((flags & 0x2000) != 0)
		{
			// Red and blue are held while green runs from 0 to 255. For example, a palette of
			// (200, 100, 50) gives a gradient from (200, 0, 50) to (200, 255, 50).
			PaintState state = canvas.brushStore.getPalette();
			int[] colors = new int[2];
			RgbColor col = new RgbColor(state.getSettings());
			col.green = 0;
			colors[0] = col.toArgb(255);
			col.green = 255;
			colors[1] = col.toArgb(255);
			GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			findViewById(R.id.sldr_bg).setBackground(bg);
		}

		if ((flags & 0x4000) != 0)
		{
			PaintState state = canvas.brushStore.getPalette();
			value = state.getSettings().green;
			refreshThumb();
		}
	}

	public void attach(ColChooserView colChooserView)
	{
		super.findViews();
		this.chooserView = new WeakReference<>(colChooserView);
		vertical = false;
		minValue = 0;
		maxValue = 255;
		value = 0;
	}

	@Override
	public void onDragStart()
	{
		DrawCanvasView canvas = popup().getCanvas();
		if (canvas == null)
		{
			return;
		}
		canvas.setTouchMode(CanvasView.TouchMode.Other);

		PaintState ps = canvas.brushStore.getPalette();

		// Captured before green changes, so it keeps the colour from before the drag.
		savedState.copyBasicFrom(ps);
		RgbColor col = ps.getSettings();
		col.green = value;
		ps.applySettings(col);

		// 1478655 equals 0x168fff, the base value onDragEnd sends. It sets 0x800, 0x8000 and 0x40,
		// which the red, blue and hue sliders test, but not this slider's own 0x2000 or 0x4000.
		popup().sendCommand(1478655);
	}

	@Override
	public void onDragMove()
	{
		DrawCanvasView canvas = popup().getCanvas();
		if (canvas == null)
		{
			return;
		}

		PaintState ps = canvas.brushStore.getPalette();
		RgbColor col = ps.getSettings();
		col.green = value;
		ps.applySettings(col);

		popup().sendCommand(1478655);
	}

	@Override
	public void onDragEnd()
	{
		DrawCanvasView canvas = popup().getCanvas();
		if (canvas == null)
		{
			return;
		}

		PaintState ps = canvas.brushStore.getPalette();
		// Read back from the palette so the thumb matches the stored colour.
		value = ps.getSettings().green;

		int redrawFlags = 0;
		// A named palette colour loses its name once it is edited here. 134217728 (0x8000000)
		// joins the redraw flags only in that case.
		if (ps.name != null)
		{
			ps.name = null;
			redrawFlags |= 134217728;
		}

		//	変更を反映
		canvas.brushStore.savePalette();

		//	描画属性の変更コマンドをスタックに保留し、色を確定する
		popup().sendCommand(0x168fff | redrawFlags);

		// The command holds savedState, the colour from before the drag, and is pushed onto the
		// active sheet's undo stack.
		PaletteEdit cmd = new PaletteEdit();
		Sheet sheet = canvas.sheets.getActiveSheet();
		cmd.attach(canvas, sheet.viewId);
		cmd.setPalette(savedState, false);
		sheet.undoManager.pushAddUndo(cmd, null);

		canvas.setTouchMode(CanvasView.TouchMode.None);
	}

	@Override
	public void onDragCancel()
	{
		// A cancelled drag is saved and pushed to undo exactly like a finished one.
		onDragEnd();
	}

	@Override
	public boolean canDrag()
	{
		// Refuses a drag when there is no canvas or while the canvas has pending work.
		DrawCanvasView canvas = popup().getCanvas();
		if (canvas == null)
		{
			return false;
		}
		else if (canvas.hasPendingWork())
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
