package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.DrawingTest.openNewLocalCanvas;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.pixels;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.press;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.canvas.tool.PenTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.start.StandIn;

/** The layer panel on a new local canvas: each step through its own buttons, rows and popup, the composite it gives, and its undo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest {
	@Rule public final StandIn standIn = new StandIn();
	private DrawCanvasView view;
	private Sheet sheet;
	private PanelLayer panel;

	/** A finger drawn on the view from (x0, y0) to (x1, y1) in eleven steps; a tap when both ends are the same. */
	public static void drag(View target, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) target.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Waits until the view has no work left and the condition holds. */
	public static void until(DrawCanvasView view, String what, BooleanSupplier done) throws InterruptedException {
		assertTrue(what, idleUntil(() -> !view.hasPendingWork() && done.getAsBoolean()));
	}

	/** A pen stroke on the current layer, back once its pixels are on the layer. */
	public static void penStroke(DrawCanvasView view, float x0, float y0, float x1, float y1) throws InterruptedException {
		view.setCurrentTool(ToolManager.ToolId.Pen);
		until(view, "pen", () -> view.toolSet.getCurrentTool() instanceof PenTool);
		Layer layer = view.sheets.getActiveSheet().getCurrentLayer();
		int[] before = pixels(layer);
		drag(view, x0, y0, x1, y1);
		until(view, "stroke drawn", () -> !Arrays.equals(before, pixels(layer)));
	}

	public static int[] composite(Sheet sheet) {
		Bitmap bitmap = sheet.compositeImage.getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** Layer 1 with a horizontal stroke, then layer 2 added through the panel with a vertical stroke across it; the panel is open. */
	private void twoLayers() throws InterruptedException {
		view = openNewLocalCanvas();
		sheet = view.sheets.getActiveSheet();
		panel = (PanelLayer) view.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
		penStroke(view, 100, 235, 250, 235);
		press(view, R.id.layer_btn);
		until(view, "layer panel", () -> opened() && Arrays.asList(1).equals(rows()));
		press(view, R.id.ly_add_btn);
		until(view, "added", () -> Arrays.asList(2, 1).equals(rows()) && sheet.currentLayerId == 2);
		// The panel covers the right of the canvas on a phone: it is closed to draw.
		press(view, R.id.layer_btn);
		penStroke(view, 150, 150, 150, 320);
		press(view, R.id.layer_btn);
		until(view, "layer panel", this::opened);
	}

	/** The layer panel has slid in: closed, it lies off-screen, its buttons still shown, and the view's pending work leaves out the panels' queued layout. */
	private boolean opened() {
		return panel.visible && !view.getPanelCtrl().hasPendingMessages() && view.findViewById(R.id.ly_add_btn).isShown();
	}

	/** The layer ids the panel's rows show, top row first. */
	private List<Integer> rows() {
		List<Integer> ids = new ArrayList<>(Arrays.asList(new Integer[panel.getGrid().cells.size()]));
		for (WeakReference<KKScrollCellView> ref : panel.getGrid().cells) {
			PanelLayerGridCell cell = (PanelLayerGridCell) ref.get();
			if (cell.index < 0 || cell.index >= ids.size()) return null;
			ids.set(cell.index, cell.layerId);
		}
		return ids;
	}

	private List<Integer> layerIds() {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < sheet.getLayerCount(); i++) ids.add(sheet.getLayerAt(i).layerIndex);
		return ids;
	}

	private void undo(String what, BooleanSupplier done) throws InterruptedException {
		press(view, R.id.undo_btn);
		until(view, "undo " + what, done);
	}

	/** The merge and merge-all buttons are enabled as given. */
	private boolean merges(boolean merge, boolean mergeAll) {
		return view.findViewById(R.id.ly_merge_btn).isEnabled() == merge && view.findViewById(R.id.ly_merge_all_btn).isEnabled() == mergeAll;
	}

	/** No composite pixel lies outside layer 1's pixels. */
	private boolean onlyOverLayer1() {
		int[] c = composite(sheet), l1 = pixels(sheet.findLayerById(1));
		for (int i = 0; i < c.length; i++) if (c[i] != 0 && l1[i] == 0) return false;
		return true;
	}

	@Test
	public void opacityVisibilityBlendFlipAndClipCompositeAndUndo() throws Exception {
		twoLayers();
		Layer front = sheet.findLayerById(2), back = sheet.findLayerById(1);
		int[] both = composite(sheet), frontPixels = pixels(front);
		assertFalse(onlyOverLayer1());

		SeekBar bar = view.findViewById(R.id.ly_alpha_bar);
		bar.setProgress(100);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		until(view, "opacity", () -> front.alpha == 100 && !Arrays.equals(both, composite(sheet)));
		undo("opacity", () -> front.alpha == 255 && Arrays.equals(both, composite(sheet)) && bar.getProgress() == 255);

		// With the layer behind hidden, the front layer has nothing to merge into, nor the sheet two layers to merge.
		assertTrue(merges(true, true));
		panel.getGrid().findCell(1).findViewById(R.id.cell_visible).performClick();
		until(view, "hidden", () -> !back.visible && Arrays.equals(frontPixels, composite(sheet)) && merges(false, false));
		undo("hidden", () -> back.visible && Arrays.equals(both, composite(sheet)) && merges(true, true));

		// Multiply composites the layer onto the picture and leaves the layer's own pixels as they are.
		TextView info = panel.getGrid().findCell(2).findViewById(R.id.cell_info);
		press(view, R.id.ly_blend_btn);
		until(view, "blend popup", () -> view.getActivity().findViewById(R.id.blend_mul_choice) != null);
		view.getActivity().findViewById(R.id.blend_mul_choice).performClick();
		until(view, "multiply", () -> front.blendMode == Layer.BlendMode.Multiply && view.getActivity().findViewById(R.id.blend_mul_choice) == null
				&& info.getText().toString().startsWith(view.getResources().getString(R.string.label_blend_multiple)));
		assertArrayEquals(frontPixels, pixels(front));
		undo("multiply", () -> front.blendMode == Layer.BlendMode.Normal && Arrays.equals(both, composite(sheet)));

		press(view, R.id.ly_flip_h_btn);
		int w = front.surface.getBitmap().getWidth();
		until(view, "flipped", () -> {
			int[] now = pixels(front);
			for (int i = 0; i < now.length; i++) if (now[i] != frontPixels[i - i % w + w - 1 - i % w]) return false;
			return true;
		});
		undo("flip", () -> Arrays.equals(frontPixels, pixels(front)) && Arrays.equals(both, composite(sheet)));

		press(view, R.id.ly_clip_btn);
		until(view, "clipped", () -> front.dirty && onlyOverLayer1() && info.getText().toString().endsWith("Clip"));
		undo("clip", () -> !front.dirty && Arrays.equals(both, composite(sheet)) && !info.getText().toString().endsWith("Clip"));
	}

	@Test
	public void addDuplicateDeleteMergeSelectAndMoveUndoWithTheRows() throws Exception {
		twoLayers();
		int[] both = composite(sheet), frontPixels = pixels(sheet.findLayerById(2));

		press(view, R.id.ly_copy_btn);
		until(view, "duplicated", () -> rows() != null && rows().equals(layerIds()) && sheet.getLayerCount() == 3);
		assertArrayEquals(frontPixels, pixels(sheet.getCurrentLayer()));
		undo("duplicate", () -> layerIds().equals(Arrays.asList(2, 1)) && rows().equals(layerIds()));

		press(view, R.id.ly_delete_btn);
		until(view, "deleted", () -> sheet.getLayerCount() == 1 && rows().equals(layerIds()));
		// The last layer can be neither deleted nor merged.
		for (int id : new int[] {R.id.ly_delete_btn, R.id.ly_merge_btn, R.id.ly_merge_all_btn}) assertFalse(view.findViewById(id).isEnabled());
		undo("delete", () -> layerIds().equals(Arrays.asList(2, 1)) && rows() != null && rows().equals(layerIds()) && Arrays.equals(both, composite(sheet)));

		tap(panel.getGrid().findCell(2));
		until(view, "front selected", () -> sheet.currentLayerId == 2 && view.findViewById(R.id.ly_merge_btn).isEnabled());
		press(view, R.id.ly_merge_btn);
		until(view, "merged", () -> layerIds().equals(Arrays.asList(2)) && rows().equals(layerIds()));
		assertArrayEquals(both, pixels(sheet.findLayerById(2)));
		undo("merge", () -> layerIds().equals(Arrays.asList(2, 1)) && rows() != null && rows().equals(layerIds()));

		tap(panel.getGrid().findCell(1));
		until(view, "back selected", () -> sheet.currentLayerId == 1 && merges(false, true));

		// A long press on the second row, dragged up onto the top row, moves that layer in front, where it can merge into the one behind it.
		View second = panel.getGrid().findCell(1), top = panel.getGrid().findCell(2);
		int[] a = new int[2], b = new int[2];
		second.getLocationInWindow(a);
		top.getLocationInWindow(b);
		float x = a[0] + second.getWidth() / 2f, y0 = a[1] + second.getHeight() / 2f, y1 = b[1] + top.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		second.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
		assertTrue("drag started", idleUntil(() -> panel.dirty));
		second.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y1, 0));
		assertTrue("over the top row", idleUntil(() -> panel.targetIndex == 0));
		second.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0));
		until(view, "moved", () -> layerIds().equals(Arrays.asList(1, 2)) && rows().equals(layerIds()) && merges(true, true));
		undo("move", () -> layerIds().equals(Arrays.asList(2, 1)) && rows().equals(layerIds()) && merges(false, true));
	}
}
