/*
 * Draws two crossing pen strokes on a new local canvas before each test, then drives the selection
 * tools with synthetic touches and checks layer pixels against that first snapshot. select
 * switches tool, replays a touch path and waits until the selection mode and the select panel's
 * position agree. place copies or cuts through the panel, can grow the placed copy by its handle,
 * and confirms it onto a new layer. changesInside tells whether two pixel arrays differ only
 * within a rectangle, and each test undoes its edits so later steps compare against the same
 * snapshot.
 */
package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.DrawingTest.openNewLocalCanvas;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.pixels;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.press;
import static jp.co.telteno.kakooyo.canvas.LayersTest.composite;
import static jp.co.telteno.kakooyo.canvas.LayersTest.drag;
import static jp.co.telteno.kakooyo.canvas.LayersTest.penStroke;
import static jp.co.telteno.kakooyo.canvas.LayersTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.start.StandIn;

/** The selection tools on a new local canvas with two pen strokes, the select panel's buttons and the handles of a copied selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionTest {
	@Rule public final StandIn standIn = new StandIn();
	private DrawCanvasView view;
	private Sheet sheet;
	private Layer layer;
	/**
	 * The layer's pixels after the two strokes, the baseline each step compares against and each
	 * undo must restore.
	 */
	private int[] drawn;
	/**
	 * Bounds, in render pixels, of the last copy that place confirmed.
	 */
	private FloatRect placed;

	@Before
	public void start() throws Exception {
		view = openNewLocalCanvas();
		sheet = view.sheets.getActiveSheet();
		layer = sheet.getCurrentLayer();
		// A horizontal stroke and a vertical one crossing it at (150, 235), the point the wand
		// test touches.
		penStroke(view, 100, 235, 250, 235);
		penStroke(view, 150, 150, 150, 320);
		drawn = pixels(layer);
	}

	/**
	 * The first coordinate pair is the press, every later pair a move, and the last pair also the
	 * release; one pair alone is a tap. Times grow with the array index, so six values give moves
	 * at t+40 and t+80 and the release at t+120.
	 */
	private void select(ToolManager.ToolId tool, Selection.SelectMode mode, float... xy) throws InterruptedException {
		view.setCurrentTool(tool);
		until(view, tool.name(), () -> view.toolSet.getCurrentTool().toolId == tool);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		// The select panel comes down with a selection and goes up without one.
		until(view, mode.name(), () -> sheet.selection.mode == mode && panelDown() == (mode != Selection.SelectMode.None));
	}

	private boolean panelDown() {
		int[] at = new int[2];
		view.findViewById(R.id.copy_btn).getLocationInWindow(at);
		// The copy button's window position tells the panel's state: below the window's top edge
		// means it has come down.
		return at[1] > 0;
	}

	/** Every pixel of the layer that differs between the two arrays lies inside the rectangle (render pixels). */
	private boolean changesInside(int[] a, int[] b, FloatRect r) {
		int w = layer.surface.getBitmap().getWidth();
		for (int i = 0; i < a.length; i++) {
			// Index i is pixel (i % w, i / w); with w = 100, i = 250 is (50, 2). A one-pixel
			// margin is tolerated on every side of the rectangle.
			if (a[i] != b[i] && !(r.left - 1 <= i % w && i % w <= r.left + r.width + 1 && r.top - 1 <= i / w && i / w <= r.top + r.height + 1)) return false;
		}
		return true;
	}

	/** Copy or cut through the panel, the placed copy resized by dragging its bottom-right handle by grow, then done: the new layer on top. */
	private Layer place(int button, float grow) throws InterruptedException {
		press(view, button);
		until(view, "placing", () -> view.editTarget != CanvasView.EditTarget.None && view.getActivity().findViewById(R.id.done_btn).isShown());
		// A frame is drawn, which puts the handles where the copy lies on screen.
		View decor = view.getActivity().getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		FloatRect before = new FloatRect(view.selectionHandles.selection.bounds), r = new FloatRect(before);
		view.canvasToViewRect(r);
		// The bottom-right handle is dragged diagonally by grow in both axes; grow 0 leaves the
		// copy at its selected size.
		if (grow != 0) {
			drag(view, r.left + r.width, r.top + r.height, r.left + r.width + grow, r.top + r.height + grow);
			assertTrue(view.selectionHandles.selection.bounds.width > before.width && view.selectionHandles.selection.bounds.height > before.height);
		}
		placed = new FloatRect(view.selectionHandles.selection.bounds);
		// Counted before done, so the wait below can tell the new layer has been added.
		int count = sheet.getLayerCount();
		view.getActivity().findViewById(R.id.done_btn).performClick();
		until(view, "placed", () -> sheet.getLayerCount() == count + 1 && view.editTarget == CanvasView.EditTarget.None);
		return sheet.getLayerAt(0);
	}

	@Test
	public void rectCircleAndLassoSelectionsCopyCutAndClearThroughTheSelectPanel() throws Exception {
		select(ToolManager.ToolId.SelectRect, Selection.SelectMode.Rect, 120, 200, 160, 240, 200, 280);
		Layer copy = place(R.id.copy_btn, 30);
		// Copying leaves the source layer exactly as drawn.
		assertArrayEquals(drawn, pixels(layer));
		assertFalse(Arrays.equals(new int[drawn.length], pixels(copy)));
		assertTrue("the copy fills the resized frame", changesInside(new int[drawn.length], pixels(copy), placed));
		press(view, R.id.undo_btn);
		until(view, "copy undone", () -> sheet.getLayerCount() == 1);
		press(view, R.id.discard_btn);

		// The composite before the cut, which the cut layer over the emptied area must reproduce.
		int[] picture = composite(sheet);
		select(ToolManager.ToolId.SelectCircle, Selection.SelectMode.Circle, 120, 200, 160, 240, 200, 280);
		FloatRect circle = new FloatRect(sheet.selection.bounds);
		Layer cut = place(R.id.cut_btn, 0);
		int[] left = pixels(layer);
		assertFalse(Arrays.equals(drawn, left));
		assertTrue(changesInside(drawn, left, circle));
		assertTrue(changesInside(new int[drawn.length], pixels(cut), circle));
		assertArrayEquals("the cut lies where it was", picture, composite(sheet));
		press(view, R.id.undo_btn);
		until(view, "cut undone", () -> sheet.getLayerCount() == 1 && Arrays.equals(drawn, pixels(layer)));

		// The last point returns near the first, closing the lasso.
		select(ToolManager.ToolId.SelectLasso, Selection.SelectMode.Stroke, 110, 190, 220, 190, 220, 300, 110, 300, 112, 192);
		FloatRect lasso = new FloatRect(sheet.selection.bounds);
		press(view, R.id.clear_btn);
		until(view, "cleared", () -> !Arrays.equals(drawn, pixels(layer)));
		// Clearing touches only pixels within the lasso's bounds.
		assertTrue(changesInside(drawn, pixels(layer), lasso));
		press(view, R.id.undo_btn);
		until(view, "clear undone", () -> Arrays.equals(drawn, pixels(layer)));

		press(view, R.id.discard_btn);
		until(view, "discarded", () -> !sheet.selection.hasSelection());
		// Undoing the discard brings back the lasso with its mode and bounds.
		press(view, R.id.undo_btn);
		until(view, "discard undone", () -> sheet.selection.mode == Selection.SelectMode.Stroke && lasso.left == sheet.selection.bounds.left && lasso.width == sheet.selection.bounds.width);
	}

	@Test
	public void wandMoveAStrokeInsideAndASelectionAfterADiscard() throws Exception {
		// The wand takes the stroke pixels joined to the touched one.
		select(ToolManager.ToolId.SelectMagicWand, Selection.SelectMode.Stroke, 150, 235);
		// The live bounds object, read before the discard below.
		FloatRect wand = sheet.selection.bounds;
		// Both strokes lie inside the wand's bounds, as they are joined at the touched point, yet
		// the bounds stay smaller than the layer.
		assertTrue(changesInside(new int[drawn.length], drawn, wand));
		assertTrue(wand.width < layer.size.width && wand.height < layer.size.height);
		press(view, R.id.discard_btn);
		until(view, "discarded", () -> !sheet.selection.hasSelection());

		// A tap without a drag selects nothing and leaves no selection.
		select(ToolManager.ToolId.SelectRect, Selection.SelectMode.None, 130, 210);
		assertFalse(sheet.selection.hasSelection());

		// A drag that starts inside the selection moves it.
		select(ToolManager.ToolId.SelectRect, Selection.SelectMode.Rect, 120, 200, 160, 240, 200, 280);
		FloatRect first = new FloatRect(sheet.selection.bounds);
		Bitmap outline = sheet.selection.maskBitmap;
		// Read under the selection's lock: its marching ants clear and redraw the outline in drawOutline on the view's thread.
		synchronized (sheet.selection) {
			assertFalse("its outline is drawn", outline.sameAs(Bitmap.createBitmap(outline.getWidth(), outline.getHeight(), outline.getConfig())));
		}
		// This drag starts at (160, 240), inside the rectangle from the previous select, so it
		// moves the selection rather than drawing a new one.
		select(ToolManager.ToolId.SelectRect, Selection.SelectMode.Rect, 160, 240, 170, 245, 180, 250);
		assertTrue(sheet.selection.bounds.left > first.left && sheet.selection.bounds.top > first.top);
		assertEquals(first.width, sheet.selection.bounds.width, 0);

		// A pen stroke across the selection is kept inside it.
		FloatRect moved = new FloatRect(sheet.selection.bounds);
		// The stroke runs from x 100 to 260, past both sides of the moved selection, yet its
		// pixels land only within the selection's bounds.
		penStroke(view, 100, 265, 260, 265);
		assertTrue(changesInside(drawn, pixels(layer), moved));
		assertTrue(sheet.selection.hasSelection());
	}
}
