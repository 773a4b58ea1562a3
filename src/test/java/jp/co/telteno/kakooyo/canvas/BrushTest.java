package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.co.telteno.kakooyo.KakooyoDatabase;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.main.extra.MainPageExtra;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.start.StartProgram;
import jp.co.telteno.kakooyo.start.StandIn;

/** The brush strip of a new local canvas and Settings' reset of it, through the panels' own buttons, sliders and touches; the strip helpers serve the palette and material tests too. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushTest {
	@Rule public final StandIn standIn = new StandIn();

	/** Settings' reset (the Extra page's request) confirmed, and the closing notice pressed. */
	static void resetFromSettings(MainActivity main, boolean brushes) throws InterruptedException {
		MainPageExtra extra = (MainPageExtra) main.findViewById(R.id.main_page_extra);
		if (brushes) extra.requestResetBrush();
		else extra.requestResetPalette();
		for (int i = 0; i < 2; i++) {
			assertTrue("alert " + i, idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork()));
	}

	@Test
	public void aBrushIsMadeAppliedMovedDeletedKeptAcrossARestartAndReset() throws Exception {
		// The system undo switch (Settings) on: brush edits are undone and redone too.
		Preferences.putBoolean(RuntimeEnvironment.getApplication(), "UseSysUndo", true);
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		view.setCurrentTool(ToolManager.ToolId.Pencil);
		idle(view);
		PanelBase tool = view.getPanelCtrl().findPanel(PanelType.Tool);
		PanelBrush strip = (PanelBrush) view.getPanelCtrl().findPanel(PanelType.Brush);
		assertTrue(tool.findViewById(R.id.brush_res).performClick());
		idle(view);
		List<String> presets = brushes(view);
		assertEquals(3, presets.size());
		// The strip fills its cells once it has slid in.
		assertTrue(idleUntil(() -> strip.gridRef.get().cells.size() == 3));

		// The size slider sets the current size; "+" makes a brush of the current settings, first in the strip, and applies it.
		BrushSettings3 current = view.brushStore.getBrush(ToolType.Pencil);
		slide(tool.findViewById(R.id.sldr_size), 0.9f, 0.5f);
		idle(view);
		int size = current.size;
		assertNull(current.label);
		assertTrue(tool.findViewById(R.id.add_btn).performClick());
		idle(view);
		List<String> made = brushes(view);
		assertEquals(presets, made.subList(1, 4));
		String mine = made.get(0);
		assertEquals(mine, current.label);
		assertEquals(size, view.brushList.find(mine, ToolType.Pencil, LayerManager.FilterMode.None).size);
		assertEquals(4, strip.gridRef.get().getCellCount());
		// Undo takes it out of the strip and the database, redo puts it back.
		DrawingTest.press(view, R.id.undo_btn);
		idle(view);
		assertEquals(presets, stored(view, true));
		assertEquals(3, strip.gridRef.get().getCellCount());
		DrawingTest.press(view, R.id.redo_btn);
		idle(view);
		assertEquals(made, stored(view, true));
		assertEquals(4, strip.gridRef.get().getCellCount());
		// "+" again on the same settings finds the brush there and makes none.
		assertTrue(tool.findViewById(R.id.add_btn).performClick());
		idle(view);
		assertEquals(made, brushes(view));

		// A tap on a preset applies it.
		tap(view, strip.gridRef.get().findCell(presets.get(1)));
		assertEquals(presets.get(1), current.label);
		assertEquals(view.brushList.find(presets.get(1), ToolType.Pencil, LayerManager.FilterMode.None).size, current.size);

		// A drag along the strip onto the first cell moves the brush there; a drag up off the strip deletes it.
		View last = strip.gridRef.get().findCell(presets.get(2));
		drag(view, last, onScreen(strip.gridRef.get().findCell(mine))[0] - onScreen(last)[0], 0, () -> strip.reordering);
		List<String> moved = Arrays.asList(presets.get(2), mine, presets.get(0), presets.get(1));
		assertEquals(moved, brushes(view));
		DrawingTest.press(view, R.id.undo_btn);
		idle(view);
		assertEquals(made, brushes(view));
		DrawingTest.press(view, R.id.redo_btn);
		idle(view);
		assertEquals(moved, stored(view, true));
		drag(view, strip.gridRef.get().findCell(presets.get(0)), 0, -200, () -> strip.reordering);
		List<String> kept = Arrays.asList(presets.get(2), mine, presets.get(1));
		assertEquals(kept, brushes(view));
		assertEquals(3, strip.gridRef.get().getCellCount());
		assertEquals(kept, stored(view, true));

		// A restart keeps them in the database; Settings' reset puts back the preset brushes alone.
		MainActivity main = StartProgram.startMain();
		assertEquals(kept, stored(main.viewRef.get(), true));
		resetFromSettings(main, true);
		List<String> reset = stored(main.viewRef.get(), true);
		assertEquals(3, reset.size());
		assertFalse(reset.contains(mine));
	}

	static void idle(DrawCanvasView view) throws InterruptedException {
		Thread.sleep(50);
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
	}

	private static long downTime;

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
	}

	static int[] onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at;
	}

	/** A tap on a strip cell (the cells read the screen position). */
	static void tap(DrawCanvasView canvas, View cell) throws InterruptedException {
		int[] at = onScreen(cell);
		touch(cell, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
		touch(cell, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
		idle(canvas);
	}

	/** A long press on a strip cell until the drag starts, a move by (dx, dy) in steps, and the release. */
	static void drag(DrawCanvasView canvas, View cell, int dx, int dy, BooleanSupplier started) throws InterruptedException {
		int[] at = onScreen(cell);
		touch(cell, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
		// The show press sets the cell's colour or brush, and a long press that comes while that
		// runs is refused; so the clock moves on to the long press once it has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
		for (long end = System.nanoTime() + 20_000_000_000L; canvas.hasPendingWork() && System.nanoTime() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("drag started", idleUntil(started));
		for (int i = 1; i <= 8; i++) {
			touch(cell, MotionEvent.ACTION_MOVE, at[0] + 5 + dx * i / 8, at[1] + 5 + dy * i / 8);
			for (int j = 0; j < 4; j++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
				Thread.sleep(20);
			}
		}
		touch(cell, MotionEvent.ACTION_UP, at[0] + 5 + dx, at[1] + 5 + dy);
		idle(canvas);
	}

	/** A press and release on a slider at the given fractions of its width and height. */
	static void slide(View slider, float x, float y) {
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * x, slider.getHeight() * y);
		touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * x, slider.getHeight() * y);
	}

	static List<String> brushes(DrawCanvasView view) {
		List<String> labels = new ArrayList<>();
		for (BrushSettings3 brush : view.brushList.list(ToolType.Pencil, LayerManager.FilterMode.NotHidden)) labels.add(brush.label);
		return labels;
	}

	/** The brush rows of the pencil and all palette rows, in their stored order, read from the app's database file. */
	static List<String> stored(ViewBase view, boolean brushes) {
		KakooyoDatabase db = new KakooyoDatabase();
		db.openDatabase(view.getBaseManager());
		List<String> names = new ArrayList<>();
		if (brushes) for (BrushSettings3 brush : db.queryBrushes(null, String.valueOf(ToolType.Pencil.ordinal()))) names.add(brush.label);
		else for (PaintState palette : db.queryPalettes(null)) names.add(palette.name);
		db.closeDatabase();
		return names;
	}
}
