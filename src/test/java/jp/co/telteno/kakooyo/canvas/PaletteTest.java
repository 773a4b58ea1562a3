package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.BrushTest.drag;
import static jp.co.telteno.kakooyo.canvas.BrushTest.idle;
import static jp.co.telteno.kakooyo.canvas.BrushTest.onScreen;
import static jp.co.telteno.kakooyo.canvas.BrushTest.resetFromSettings;
import static jp.co.telteno.kakooyo.canvas.BrushTest.slide;
import static jp.co.telteno.kakooyo.canvas.BrushTest.stored;
import static jp.co.telteno.kakooyo.canvas.BrushTest.tap;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.kakooyo.KakooyoDatabase;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserView;
import jp.co.telteno.kakooyo.start.StartProgram;
import jp.co.telteno.kakooyo.start.StandIn;

/** The colour chooser, the colour panel and the palette strip of a new local canvas, and Settings' reset of the palette. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaletteTest {
	@Rule public final StandIn standIn = new StandIn();

	@Test
	public void theChooserAndThePaletteSetTheColourAndThePaletteIsEditedAndReset() throws Exception {
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		PanelBase colour = view.getPanelCtrl().findPanel(PanelType.Color);
		PanelPalette strip = (PanelPalette) view.getPanelCtrl().findPanel(PanelType.Palette);
		assertTrue(colour.findViewById(R.id.plt_res).performClick());
		idle(view);
		List<String> presets = palettes(view);
		assertEquals(12, presets.size());
		List<Integer> colours = colours(view.paletteList.items);
		PaintState current = view.brushStore.getPalette();

		// The chooser's RGB sliders set a channel each, its HSV sliders move the colour, and a colour of its own drops the palette's name.
		assertTrue(colour.findViewById(R.id.chooser_btn).performClick());
		idle(view);
		ColChooserView chooser = (ColChooserView) view.getActivity().findViewById(R.id.colchooser);
		slide(chooser.findViewById(R.id.sldr_r), 1f, 0.5f);
		slide(chooser.findViewById(R.id.sldr_g), 0f, 0.5f);
		slide(chooser.findViewById(R.id.sldr_b), 1f, 0.5f);
		idle(view);
		assertEquals(new RgbColor(255, 0, 255).toArgb(255), current.getSettings().toArgb(255));
		assertNull(current.name);
		slide(chooser.findViewById(R.id.sldr_v), 0.5f, 0.5f);
		idle(view);
		RgbColor mixed = new RgbColor(current.getSettings());
		assertTrue(mixed.red < 255 && mixed.red == mixed.blue && mixed.green == 0);
		// A tap on its colour square sets the colour, which is kept for the next canvas as the sliders' is.
		slide(chooser.findViewById(R.id.cc_space), 0.5f, 0.25f);
		idle(view);
		RgbColor picked = current.getSettings();
		assertNotEquals(mixed.toArgb(255), picked.toArgb(255));
		assertTrue(Preferences.getString(view.getContext(), "TempPlt").endsWith("," + picked.red + "," + picked.green + "," + picked.blue));
		assertTrue(chooser.getRootView().findViewById(R.id.close_btn).performClick());
		idle(view);

		// The colour panel's hue slider turns it, and the pen draws in it.
		slide(colour.findViewById(R.id.sldr_h), 0.5f, 0.65f);
		idle(view);
		RgbColor turned = new RgbColor(current.getSettings());
		assertTrue(turned.green > 0);
		Layer layer = view.sheets.getActiveSheet().getCurrentLayer();
		view.setCurrentTool(ToolManager.ToolId.Pen);
		idle(view);
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f - 50, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 20 * i, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + 100, y, 0));
		assertTrue(idleUntil(() -> view.findViewById(R.id.undo_btn).isEnabled()));
		// Overlapping dabs may round a channel by one.
		assertTrue(Arrays.stream(DrawingTest.pixels(layer)).anyMatch(pixel -> Color.alpha(pixel) == 255 && Math.abs(Color.red(pixel) - turned.red) <= 2
				&& Math.abs(Color.green(pixel) - turned.green) <= 2 && Math.abs(Color.blue(pixel) - turned.blue) <= 2));
		idle(view);

		// "+" adds the current colour first in the palette and names it; again it adds none.
		assertTrue(colour.findViewById(R.id.add_btn).performClick());
		idle(view);
		List<String> added = palettes(view);
		assertEquals(presets, added.subList(1, 13));
		assertEquals(added.get(0), current.name);
		assertTrue(colour.findViewById(R.id.add_btn).performClick());
		idle(view);
		assertEquals(added, palettes(view));

		// A tap on a palette cell applies its colour.
		tap(view, strip.grid.get().findCell(presets.get(3)));
		assertEquals(presets.get(3), current.name);
		assertEquals(view.paletteList.findByName(presets.get(3)).getSettings().toArgb(255), current.getSettings().toArgb(255));

		// A drag to the first cell moves a colour there; a drag up off the strip deletes it; both are stored.
		View cell = strip.grid.get().findCell(presets.get(1));
		drag(view, cell, onScreen(strip.grid.get().findCell(added.get(0)))[0] - onScreen(cell)[0], 0, () -> strip.dragActive);
		assertEquals(Arrays.asList(presets.get(1), added.get(0), presets.get(0)), palettes(view).subList(0, 3));
		drag(view, strip.grid.get().findCell(added.get(0)), 0, -200, () -> strip.dragActive);
		List<String> kept = palettes(view);
		assertEquals(12, kept.size());
		assertFalse(kept.contains(added.get(0)));
		assertEquals(kept, stored(view, false));

		// Settings' reset puts back the preset colours in their order.
		MainActivity main = StartProgram.startMain();
		resetFromSettings(main, false);
		KakooyoDatabase db = new KakooyoDatabase();
		db.openDatabase(main.viewRef.get().getBaseManager());
		assertEquals(colours, colours(db.queryPalettes(null)));
		db.closeDatabase();
	}

	static List<Integer> colours(List<PaintState> palettes) {
		List<Integer> colours = new ArrayList<>();
		for (PaintState palette : palettes) colours.add(palette.getSettings().toArgb(255));
		return colours;
	}

	static List<String> palettes(DrawCanvasView view) {
		List<String> names = new ArrayList<>();
		for (PaintState palette : view.paletteList.items) names.add(palette.name);
		return names;
	}
}
