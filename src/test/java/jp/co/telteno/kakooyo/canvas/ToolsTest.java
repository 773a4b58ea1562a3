package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.DrawingTest.openNewLocalCanvas;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.pixels;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.press;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.start.StandIn;

/** Each tool of the tool panel, chosen as the user does, drawing on the layer through touch input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
	@Rule public final StandIn standIn = new StandIn();

	/** One pointer's event; tool is a MotionEvent.TOOL_TYPE_*, buttons a button state. */
	public static MotionEvent event(long down, long at, int action, int tool, int buttons, float pressure, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = tool;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = pressure;
		}
		return MotionEvent.obtain(down, at, action, n, props, coords, 0, buttons, 1, 1, 0, 0, 0, 0);
	}

	/** A gesture through the points (x, y, x, y, ...) with the given pointer, then idle until the canvas is. */
	public static void path(DrawCanvasView view, int tool, int buttons, float pressure, float... xy) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		for (int i = 0, n = xy.length / 2; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(event(t, t + 20 * i, action, tool, buttons, pressure, xy[2 * i], xy[2 * i + 1]));
		}
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
	}

	/** Down at (x0, y0), ten moves to (x1, y1), up there. */
	public static float[] line(float x0, float y0, float x1, float y1) {
		float[] xy = new float[24];
		for (int i = 0; i <= 11; i++) {
			xy[2 * i] = x0 + (x1 - x0) * Math.min(i, 10) / 10;
			xy[2 * i + 1] = y0 + (y1 - y0) * Math.min(i, 10) / 10;
		}
		return xy;
	}

	public static void drag(DrawCanvasView view, float x0, float y0, float x1, float y1) throws InterruptedException {
		path(view, MotionEvent.TOOL_TYPE_FINGER, 0, 1, line(x0, y0, x1, y1));
	}

	public static void tap(DrawCanvasView view, float x, float y) throws InterruptedException {
		path(view, MotionEvent.TOOL_TYPE_FINGER, 0, 1, x, y, x, y);
	}

	/** A drag, then idle until the layer's pixels have changed from before. */
	public static int[] draws(DrawCanvasView view, Layer layer, float x0, float y0, float x1, float y1) throws InterruptedException {
		int[] before = pixels(layer);
		drag(view, x0, y0, x1, y1);
		assertTrue("pixels changed", idleUntil(() -> !Arrays.equals(before, pixels(layer)) && !view.hasPendingWork()));
		return pixels(layer);
	}

	/** The layer's pixel under a point of the view. */
	public static int at(DrawCanvasView view, Layer layer, float x, float y) {
		FloatPoint p = new FloatPoint(x, y);
		view.viewToCanvas(p);
		return layer.surface.getBitmap().getPixel((int) p.x, (int) p.y);
	}

	/** The tool panel's cell of the tool's group; a tap on the current group's cell opens the tool bar, whose cell for the tool is tapped. */
	public static void choose(DrawCanvasView view, ToolId id) throws InterruptedException {
		View cell = ((ViewGroup) view.findViewById(R.id.cell_pane)).getChildAt(view.toolSet.getAxis(id)[1]);
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
		cell.performClick();
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
		if (view.toolSet.getCurrentTool().toolId != id) {
			cell.performClick();
			assertTrue("tool bar", idleUntil(() -> !view.hasPendingWork() && view.toolBarRef.get().isTableShown()));
			view.toolBarRef.get().findViewWithTag(id).performClick();
		}
		assertTrue(id.name(), idleUntil(() -> !view.hasPendingWork() && view.toolSet.getCurrentTool().toolId == id && !view.toolBarRef.get().isTableShown()));
	}

	private static int alpha(int pixel) {
		return pixel >>> 24;
	}

	/** The ink across a line along x at y, in the layer's column under x: the alpha of its pixels added up. */
	private static int ink(DrawCanvasView view, Layer layer, float x, float y) {
		int sum = 0;
		for (int dy = -4; dy <= 4; dy++) sum += alpha(at(view, layer, x, y + dy));
		return sum;
	}

	/** The pixels whose alpha lies in lo..hi. */
	private static int count(int[] pixels, int lo, int hi) {
		int n = 0;
		for (int p : pixels) if (alpha(p) >= lo && alpha(p) <= hi) n++;
		return n;
	}

	@Test
	public void eachBrushDrawsTheSlidersSetSizeAndAlphaTheErasersRemoveAndBlurSoftens() throws Exception {
		DrawCanvasView view = openNewLocalCanvas();
		Layer layer = view.sheets.getActiveSheet().getCurrentLayer();
		ToolId[] brushes = {ToolId.Pen, ToolId.Marker, ToolId.Pencil, ToolId.Brush1, ToolId.Brush2, ToolId.Brush3, ToolId.Brush4, ToolId.Brush5,
				ToolId.PenIn, ToolId.PenOut, ToolId.AirBrush, ToolId.Stamp};
		int[][] ends = new int[brushes.length][];
		for (int i = 0; i < brushes.length; i++) {
			choose(view, brushes[i]);
			draws(view, layer, 80, 110 + 10 * i, 240, 110 + 10 * i);
			ends[i] = new int[] {ink(view, layer, 86, 110 + 10 * i), ink(view, layer, 234, 110 + 10 * i)};
		}
		// The pen's line is as thick at both ends; pen in's thinner where it starts, pen out's where it ends.
		assertEquals(ends[0][0], ends[0][1], ends[0][0] / 10);
		assertTrue(ends[8][0] < ends[8][1] / 2);
		assertTrue(ends[9][1] < ends[9][0] / 2);

		// Size 5 and opacity 255 at first; the size slider's top end is 100, the opacity slider's bottom end 4.
		choose(view, ToolId.Pen);
		int[] before = pixels(layer);
		int[] thin = draws(view, layer, 80, 250, 240, 250);
		int thinCount = count(thin, 255, 255) - count(before, 255, 255);
		View size = view.findViewById(R.id.sldr_size), opacity = view.findViewById(R.id.sldr_alpha);
		long t = SystemClock.uptimeMillis();
		size.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 0, 0));
		size.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 0, 0));
		assertEquals(100, view.brushStore.getBrush(view.toolSet.getCurrentTool().getToolMode()).size);
		int[] wide = draws(view, layer, 80, 300, 240, 300);
		assertTrue("a size-100 stroke covers many times a size-5 one", count(wide, 255, 255) - count(thin, 255, 255) > 5 * thinCount);
		opacity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, opacity.getHeight(), 0));
		opacity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, opacity.getHeight(), 0));
		assertEquals(4, view.brushStore.getBrush(view.toolSet.getCurrentTool().getToolMode()).color);
		draws(view, layer, 80, 345, 240, 345);
		assertEquals(4, alpha(at(view, layer, 160, 345)));
		assertEquals(255, alpha(at(view, layer, 160, 300)));

		// In full-screen editing the tab's toggle swaps the pen and the eraser.
		press(view, R.id.fs_btn);
		for (ToolId id : new ToolId[] {ToolId.Eraser, ToolId.Pen}) {
			press(view, R.id.toggle_tool_btn);
			assertTrue(id.name(), idleUntil(() -> view.toolSet.getCurrentTool().toolId == id && !view.hasPendingWork()));
		}
		press(view, R.id.fs_btn);

		// The eraser (group 1) clears the wide stroke under it, the air eraser thins it, blur softens its edge.
		choose(view, ToolId.Eraser);
		draws(view, layer, 100, 300, 120, 300);
		assertEquals(0, alpha(at(view, layer, 110, 300)));
		choose(view, ToolId.AirEraser);
		draws(view, layer, 140, 300, 160, 300);
		assertTrue(alpha(at(view, layer, 150, 300)) < 255);
		choose(view, ToolId.Blur);
		int[] sharp = pixels(layer);
		int[] blurred = draws(view, layer, 200, 260, 200, 340);
		assertTrue("blur adds soft pixels", count(blurred, 1, 254) > count(sharp, 1, 254));
		assertEquals("blur keeps the stroke's core", 255, alpha(at(view, layer, 230, 300)));
	}

	@Test
	public void shapesDrawTheCurveCommitsAfterItsEditFillStopsAtTheEdgeAndTheDropperPicksTheColour() throws Exception {
		DrawCanvasView view = openNewLocalCanvas();
		Layer layer = view.sheets.getActiveSheet().getCurrentLayer();
		int ink = view.brushStore.getPalette().getSettings().toArgb(255);

		// An outline rect leaves its inside empty, a filled one fills it; the line, circles and the enclosed fill draw.
		choose(view, ToolId.ShapeRect);
		draws(view, layer, 100, 120, 220, 200);
		assertEquals(ink, at(view, layer, 100, 160));
		assertEquals(0, at(view, layer, 160, 160));
		float[][] places = {{90, 210, 230, 215}, {90, 225, 150, 255}, {170, 225, 230, 255}};
		ToolId[] shapes = {ToolId.ShapeLine, ToolId.ShapeCircle, ToolId.ShapeFillCircle};
		for (int i = 0; i < shapes.length; i++) {
			choose(view, shapes[i]);
			draws(view, layer, places[i][0], places[i][1], places[i][2], places[i][3]);
		}
		choose(view, ToolId.ShapeFillEnclose);
		path(view, MotionEvent.TOOL_TYPE_FINGER, 0, 1, 90, 265, 150, 265, 120, 295, 92, 267);
		assertTrue(idleUntil(() -> !view.hasPendingWork() && at(view, layer, 120, 275) == ink));
		assertEquals(0, at(view, layer, 120, 260));
		choose(view, ToolId.ShapeFillRect);
		draws(view, layer, 90, 300, 230, 340);
		assertEquals(ink, at(view, layer, 160, 320));

		// Fill inside the outline rect stops at it; a fill whose finger moves is dropped.
		choose(view, ToolId.Fill);
		int[] before = pixels(layer);
		drag(view, 160, 160, 180, 170);
		assertTrue(Arrays.equals(before, pixels(layer)));
		tap(view, 160, 160);
		assertTrue(idleUntil(() -> at(view, layer, 160, 160) == ink));
		assertEquals(ink, at(view, layer, 215, 195));
		assertEquals(0, at(view, layer, 240, 160));
		assertEquals(0, at(view, layer, 160, 110));

		// The dropper takes the colour under the finger, composited on white; off the canvas it keeps the colour.
		choose(view, ToolId.Dropper);
		tap(view, 240, 160);
		assertEquals(0xFFFFFFFF, view.brushStore.getPalette().getSettings().toArgb(255));
		tap(view, 160, 160);
		assertEquals(ink, view.brushStore.getPalette().getSettings().toArgb(255));
		tap(view, 160, 60);
		assertEquals(ink, view.brushStore.getPalette().getSettings().toArgb(255));

		// The curve: a line shorter than 4 pixels is dropped; a line enters editing without drawing, its middle anchor
		// is dragged and the bent curve is drawn on release.
		choose(view, ToolId.ShapeCurve);
		drag(view, 170, 280, 171, 280);
		assertEquals(CanvasView.EditTarget.None, view.editTarget);
		before = pixels(layer);
		drag(view, 170, 270, 240, 270);
		assertEquals(CanvasView.EditTarget.EditCurve, view.editTarget);
		assertTrue(Arrays.equals(before, pixels(layer)));
		draws(view, layer, 205, 270, 205, 290);
		assertEquals(CanvasView.EditTarget.None, view.editTarget);
		assertEquals(0, alpha(at(view, layer, 205, 270)));
		assertTrue(alpha(at(view, layer, 205, 280)) > 0);
	}
}
