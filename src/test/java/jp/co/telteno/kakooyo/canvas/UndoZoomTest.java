/*
 * Puts a new local canvas through three edits (a pen stroke, an outline rect and a fill),
 * snapshotting the layer's pixels after each. It then presses undo three times and redo three
 * times, checking each press against the matching snapshot. With the hand tool it pinches and
 * drags, checking the viewport's width against the zoom limits and its position against the drag
 * distances. Each edit is followed by settle, so every undo press lines up with exactly one
 * snapshot.
 */
package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.DrawingTest.openNewLocalCanvas;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.pixels;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.press;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.choose;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.drag;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.draws;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.event;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.tap;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.start.StandIn;

/** Undo and redo through the tab buttons, zoom and pan with the hand tool. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UndoZoomTest {
	@Rule public final StandIn standIn = new StandIn();

	/**
	 * Two fingers on a horizontal line through (160, 235), each `from` away from the centre,
	 * spread in five equal steps to `to`; for 10 to 100 the gap goes 20, 56, 92, 128, 164, 200.
	 */
	private static void pinch(DrawCanvasView view, float from, float to) throws InterruptedException {
		float cx = 160, cy = 235;
		long t = SystemClock.uptimeMillis();
		int f = MotionEvent.TOOL_TYPE_FINGER;
		// A single event carries both pointers, so the view sees a two-finger touch from its first
		// event.
		view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, f, 0, 1, cx - from, cy, cx + from, cy));
		for (int i = 1; i <= 5; i++) {
			float d = from + (to - from) * i / 5;
			view.dispatchTouchEvent(event(t, t + 20 * i, MotionEvent.ACTION_MOVE, f, 0, 1, cx - d, cy, cx + d, cy));
		}
		view.dispatchTouchEvent(event(t, t + 150, MotionEvent.ACTION_UP, f, 0, 1, cx - to, cy, cx + to, cy));
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
	}

	/** The stroke's undo record is stacked after 500 ms (real time) without a stroke. */
	static void settle(DrawCanvasView view) throws InterruptedException {
		// 600 ms of real sleep covers the 500 ms wait; the undo button turning enabled shows the
		// record is stacked.
		Thread.sleep(600);
		assertTrue(idleUntil(() -> !view.hasPendingWork() && view.findViewById(R.id.undo_btn).isEnabled()));
	}

	@Test
	public void undoAndRedoStepThroughEachEditAndTheHandToolPansAndZoomsWithinItsLimits() throws Exception {
		DrawCanvasView view = openNewLocalCanvas();
		Layer layer = view.sheets.getActiveSheet().getCurrentLayer();
		// The blank layer is the state the last undo must bring back.
		int[] blank = pixels(layer);
		choose(view, ToolId.Pen);
		int[] stroke = draws(view, layer, 100, 150, 220, 150);
		settle(view);
		choose(view, ToolId.ShapeRect);
		int[] rect = draws(view, layer, 100, 180, 220, 260);
		settle(view);
		choose(view, ToolId.Fill);
		tap(view, 160, 220);
		// The fill is a tap, not a draws call, so this check confirms the tap changed the layer.
		int[] filled = pixels(layer);
		assertFalse(Arrays.equals(rect, filled));
		settle(view);
		// Each undo removes the latest edit, so the pixels go back to the snapshot taken before
		// that edit, newest first.
		for (int[] state : new int[][] {rect, stroke, blank}) {
			press(view, R.id.undo_btn);
			assertTrue("undone", idleUntil(() -> Arrays.equals(state, pixels(layer)) && !view.hasPendingWork()));
		}
		// After three undos no record is left, so the button is disabled.
		assertFalse(view.findViewById(R.id.undo_btn).isEnabled());
		for (int[] state : new int[][] {stroke, rect, filled}) {
			press(view, R.id.redo_btn);
			assertTrue("redone", idleUntil(() -> Arrays.equals(state, pixels(layer)) && !view.hasPendingWork()));
		}
		// Redo has replayed all three edits, so nothing is left to redo.
		assertFalse(view.findViewById(R.id.redo_btn).isEnabled());

		// Pinching out ten times stops at 8x the canvas (density 1), pinching in at a quarter.
		choose(view, ToolId.Hand);
		float width = view.canvasInfo.canvasSize.width;
		// The finger gap grows from 20 to 200, a tenfold spread that passes the 8x limit, so the
		// width stops there.
		pinch(view, 10, 100);
		assertEquals(8 * width, view.viewport.width, 0.5);
		FloatRect zoomed = new FloatRect(view.viewport);
		// At 8x, a drag of 40 right and 20 down moves the viewport's left and top by the same view
		// pixels, not scaled by the zoom.
		drag(view, 160, 235, 200, 255);
		assertEquals(zoomed.left + 40, view.viewport.left, 0.5);
		assertEquals(zoomed.top + 20, view.viewport.top, 0.5);
		// The gap shrinks from 200 to 4, a fiftieth: from 8x that would be 0.16x, below the
		// quarter limit, so the width stops at a quarter.
		pinch(view, 100, 2);
		assertEquals(width / 4, view.viewport.width, 0.5);
		// Panned wholly off the view, it springs back to keep an edge at the view's border.
		float small = view.viewport.left;
		// A drag of 180 pixels moves the viewport 180 to the right, with no spring-back yet.
		drag(view, 70, 235, 250, 235);
		assertEquals(small + 180, view.viewport.left, 0.5);
		drag(view, 70, 235, 250, 235);
		// A second 180 would put left at small + 360; the wait lasts until clampViewport returns
		// false and left has come back below that.
		assertTrue(idleUntil(() -> !view.clampViewport(null, view.frame) && view.viewport.left < small + 360));
		// Once settled, the canvas's left edge sits one viewport_gap beyond the view's right
		// border.
		assertEquals(view.frame.width + view.getResources().getDimensionPixelSize(R.dimen.viewport_gap), view.viewport.left, 0.5);
		// Panning and zooming never touched the layer, which still holds the state left by the
		// last redo.
		assertArrayEquals(filled, pixels(layer));
	}
}
