/*
 * A vertical slider that edits the hue of the canvas's current palette colour through its HSV
 * parameters. attach sets minValue 359 and maxValue 0 and paints a fixed hue background once, so
 * onFlagsChanged only moves the thumb, on bit 0x40. onDragStart fills savedState before the first
 * change, and each drag step writes value into hue and asks the host to redraw. onDragEnd saves
 * the palette and pushes a PaletteEdit built from savedState, passing true as the second argument
 * where the RGB sliders pass false.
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

public class ColChooserSldrH extends KKSliderView
{
	private WeakReference<ColChooserView> chooserView;
	/**
	 * The palette as it stood before the current drag. It is handed to the PaletteEdit pushed at
	 * drag end.
	 */
	private PaintState savedState = new PaintState();

	public ColChooserHost popup() { return chooserView.get().getHost(); }

	public ColChooserSldrH(Context context, AttributeSet attrs)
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

		if ((flags & 0x40) != 0)
		{
			PaintState state = canvas.brushStore.getPalette();
			HsvColor hsv = state.getParams();
			value = hsv.hue;
			refreshThumb();
		}
	}

	public void attach(ColChooserView colChooserView)
	{
		super.findViews();
		this.chooserView = new WeakReference<>(colChooserView);
		vertical = true;
		minValue = 359;
		maxValue = 0;
		value = 0;

		// Builds 180 stops at hue 360*i/180, that is 0, 2, 4 and so on up to 358, each with
		// saturation and value at 255. The division is exact; for example, i = 90 gives hue 180.
		int[] colors = new int[180];
		HsvColor hsv = new HsvColor();
		for (int i = 0; i < colors.length; i++)
		{
			hsv.setHsv(360 * i / colors.length, 255, 255);
			colors[i] = hsv.toRgb().toArgb(255);
		}
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		findViewById(R.id.sldr_bg).setBackground(bg);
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

		// Captured before the hue changes, so it keeps the colour from before the drag.
		savedState.copyBasicFrom(ps);
		HsvColor hsv = ps.getParams();
		hsv.hue = value;
		ps.applyParams(hsv);

		// 1571499 equals 0x17faab, the base value onDragEnd sends. It sets every thumb and
		// background bit the RGB sliders test (0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000),
		// because a hue change alters all three channels, but not this slider's own 0x40.
		popup().sendCommand(1571499);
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
		HsvColor hsv = ps.getParams();
		hsv.hue = value;
		ps.applyParams(hsv);

		popup().sendCommand(1571499);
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
		HsvColor hsv = ps.getParams();
		// Read back from the palette so the thumb matches the stored hue.
		value = hsv.hue;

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
		popup().sendCommand(0x17faab | redrawFlags);

		// The command holds savedState, the colour from before the drag, and is pushed onto the
		// active sheet's undo stack.
		PaletteEdit cmd = new PaletteEdit();
		Sheet sheet = canvas.sheets.getActiveSheet();
		cmd.attach(canvas, sheet.viewId);
		cmd.setPalette(savedState, true);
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
