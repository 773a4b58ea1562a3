/*
 * Hosts a ColChooserView and links it to the DrawCanvasView the popup is attached to. Sliders in
 * the view reach the canvas through getCanvas and request redraws through sendCommand, which
 * forwards their flags to ColChooserView.refresh. Gaining focus, resuming and applyColor each
 * refresh with -1. Closing by the back key or the close button reports onColorChanged to the
 * listener. init must run first, because it sets both weak references that every other method
 * reads.
 */
package jp.co.telteno.kakooyo.popup.colchooser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;

public class ColChooserPopup extends PopupBase
		implements ColChooserHost
{
	private WeakReference<ColChooserListener> listener;
	private WeakReference<ColChooserView> chooserView;

	private ColChooserListener getListener() { return listener.get(); }
	private ColChooserView getChooserView() { return chooserView.get(); }

	public ColChooserPopup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onBackKey()
	{
		getListener().onColorChanged();
	}

	public void init(ViewBase viewBase, ColChooserListener callback)
	{
		super.attach(viewBase);
		popupType = PopupCtrl.PopupType.ColChooser;
		this.listener = new WeakReference<>(callback);

		ImageButton closeButton = findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				getListener().onColorChanged();
			}
		});

		ColChooserView colchooser = findViewById(R.id.colchooser);
		chooserView = new WeakReference<>(colchooser);
		colchooser.attachHost(this);
	}

	/**
	 * Does nothing unless the attached view is a DrawCanvasView. Otherwise the RGB settings of
	 * paint overwrite the canvas's current palette.
	 */
	@Override
	public void applyColor(PaintState paint)
	{
		ViewBase popupPanel = getViewBase();
		if (!(popupPanel instanceof DrawCanvasView))
		{
			return;
		}
		DrawCanvasView canvas = (DrawCanvasView)popupPanel;

		RgbColor colVal = paint.getSettings();

		PaintState current = canvas.brushStore.getPalette();
		current.applySettings(colVal);

		// If paletteList holds an entry matching the new colour, the palette takes that entry's
		// name, so a picked palette colour keeps its label.
		PaintState material = canvas.paletteList.findMatching(colVal);
		if (material != null)
		{
			current.name = material.name;
		}

		// -1 has all 32 bits set, so it includes every flag bit a sendCommand caller could pass.
		getChooserView().refresh(-1);
	}

	@Override
	public void onFocusChanged(boolean hasFocus)
	{
		super.onFocusChanged(hasFocus);
		if (hasFocus)
		{
			getChooserView().refresh(-1);
		}
	}

	@Override
	public void sendCommand(int flags) { getChooserView().refresh(flags); }

	@Override
	public void setPaneSelected(boolean selected)
	{
		super.setPaneSelected(selected);
		if (selected)
		{
			ViewBase popupPanel = getViewBase();
			if (!(popupPanel instanceof DrawCanvasView))
			{
				return;
			}
			DrawCanvasView canvas = (DrawCanvasView)popupPanel;
			// Selecting this pane refreshes every panel (a null list means all).
			canvas.getPanelCtrl().updatePanelStates((List) null, -1);
		}
	}

	@Override
	public void onResume() { getChooserView().refresh(-1); }

	@Override
	public DrawCanvasView getCanvas()
	{
		ViewBase popupPanel = getViewBase();
		if (!(popupPanel instanceof DrawCanvasView))
		{
			return null;
		}
		DrawCanvasView canvas = (DrawCanvasView)popupPanel;
		return canvas;
	}

	@Override
	public boolean isDismissable()
	{
		ColChooserView view = getChooserView();
		return view.getWidth() != 0;
	}
}
