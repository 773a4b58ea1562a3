/*
 * Robolectric tests that reach the drawing screen the way the app does, from the main screen's
 * new-canvas flow to CanvasActivity, and then drive it through touch events and its own buttons.
 * The first test draws a pen stroke and checks its pixels, its record in action.tmp (decoded and
 * serialized again), its undo file, and undo and redo. The second test saves one packet for each
 * listed op class in the undo folder and loads each back through UndoManager's private
 * loadUndoEntry, found by reflection. openNewLocalCanvas, pixels, findAction and press are static
 * so that other canvas tests can reuse them.
 */
package jp.co.telteno.kakooyo.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.kakooyo.CanvasActivity;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.command.StrokeCommand;
import jp.co.telteno.kakooyo.canvas.command2.CanvasOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.edit.UndoManager;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.tool.PenTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.start.StartProgram;
import jp.co.telteno.kakooyo.start.StandIn;

/** The drawing screen opened as the app opens a new local canvas, drawn on through its own touch path and undo controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
	@Rule public final StandIn standIn = new StandIn();

	/** A later start (consent given) to the main screen, the Local page's new-canvas flow, then CanvasActivity with the Intent MainView built, until its launch has finished. */
	public static DrawCanvasView openNewLocalCanvas() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		// The three flags are stored as true before startMain, so the start runs as a later start
		// with consent given.
		for (String key : new String[] {"ConsentAgreement", "GuideHowTo", "CheckPermission"}) Preferences.putBoolean(app, key, true);
		MainActivity main = StartProgram.startMain();
		// A one-element array lets the lambda below store the Intent it finds.
		Intent[] next = new Intent[1];
		MainView mainView = (MainView) main.findViewById(R.id.main_view);
		assertTrue("main screen idle", idleUntil(() -> !mainView.hasPendingWork()));
		// Starts the new-canvas flow with the name "t" and the LineStamp type; the flow ends by
		// starting an activity, which the shadow records.
		mainView.onCreate("t", CanvasInfo.CanvasType.LineStamp);
		// getNextStartedActivity takes the recorded Intent off the shadow, so it is polled until
		// one appears.
		assertTrue("canvas activity", idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
		assertEquals(CanvasActivity.class.getName(), next[0].getComponent().getClassName());
		// setup() carries the activity, built with MainView's Intent, through its create, start
		// and resume steps.
		DrawCanvasView view = (DrawCanvasView) Robolectric.buildActivity(CanvasActivity.class, next[0]).setup().get().findViewById(R.id.canvas_view);
		// The launch shows the panels at its last steps and is busy until it has finished.
		assertTrue("launch finished", idleUntil(() -> view.findViewById(R.id.panel_ctrl).isShown() && !view.hasPendingWork()));
		return view;
	}

	public static int[] pixels(Layer layer) {
		android.graphics.Bitmap bitmap = layer.surface.getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Rows are copied with a stride equal to the width, so pixel (x, y) lands at y * width +
		// x; e.g. on a 100-wide layer, (3, 2) is at index 203.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** The records of action.tmp (each length-prefixed, as ReceiverJob reads action.bin) with the given action type. */
	public static SerialBuffer findAction(File file, int type) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			// The loop stops when fewer than 4 bytes remain, too few for a length prefix.
			while (in.available() >= 4) {
				SerialBuffer record = new SerialBuffer();
				record.readFromStream(in, true);
				record.switchMode(SerialBuffer.Mode.Read);
				// The first record whose leading int equals type is returned, rewound to its
				// start; null means none matched before the end of the file.
				if (record.readInt() == type) { record.rewind(); return record; }
			}
		}
		return null;
	}

	/** A tap on one of the view's buttons once the view takes input (the panels ignore taps while it is busy). */
	public static void press(DrawCanvasView view, int id) throws InterruptedException {
		// The panels ignore taps while the view is busy, so this waits for idle and an enabled
		// button before clicking; the click must be handled.
		assertTrue(idleUntil(() -> !view.hasPendingWork() && view.findViewById(id).isEnabled()));
		assertTrue(view.findViewById(id).performClick());
	}

	@Test
	public void aPenStrokeIsLoggedAndUndoneAndRedone() throws Exception {
		DrawCanvasView view = openNewLocalCanvas();
		view.setCurrentTool(ToolManager.ToolId.Pen);
		// setCurrentTool takes effect later, so this waits until the current tool is a PenTool and
		// the view is idle.
		assertTrue(idleUntil(() -> view.toolSet.getCurrentTool() instanceof PenTool && !view.hasPendingWork()));
		Sheet sheet = view.sheets.getActiveSheet();
		Layer layer = sheet.getCurrentLayer();
		int[] blank = pixels(layer);

		long t = SystemClock.uptimeMillis();
		// The stroke starts 50 px left of centre; ten moves of (10, 3) and the release at (+100,
		// +30) give 12 events in all, matching the 12 logged points checked below.
		float x = view.getWidth() / 2f - 50, y = view.getHeight() / 2f;
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)));
		for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 3 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + 100, y + 30, 0));
		// The stroke's undo record is stacked after 500 ms without a stroke, which enables the undo button.
		assertTrue("undo enabled", idleUntil(() -> view.findViewById(R.id.undo_btn).isEnabled()));
		int[] drawn = pixels(layer);
		assertFalse("the stroke changed pixels", Arrays.equals(blank, drawn));

		// The stroke was logged to action.tmp as a StrokeCommand that reads back to the same packet.
		File canvasDir = new File(view.getActivity().documentPath, "canvas/" + view.canvasId);
		// Type 4 is the record type that is decoded as a StrokeCommand.
		SerialBuffer packet = findAction(new File(canvasDir, "action.tmp"), 4);
		assertNotNull("stroke logged", packet);
		StrokeCommand stroke = new StrokeCommand();
		stroke.deserialize(packet);
		assertEquals(BrushSettings3.ToolType.Pen, stroke.brushType);
		assertEquals(layer.layerIndex, stroke.layerId);
		assertEquals(12, stroke.points.length);
		// The first int of the re-serialized packet is skipped, and its remaining bytes must equal
		// those of the logged packet, so serialize writes back what deserialize read.
		packet.rewind();
		SerialBuffer again = stroke.serialize();
		again.switchMode(SerialBuffer.Mode.Read);
		again.readInt();
		assertArrayEquals(packet.readRemaining(), again.readRemaining());

		// Its undo record is a LayerPasteOp in <documentPath>/undo; undo pastes the old pixels back.
		File undoDir = new File(view.getActivity().documentPath, "undo");
		SerialBuffer record = new SerialBuffer();
		// The first undo record of the sheet is stored as u_<viewId>_0.
		assertTrue(record.loadFromFile(new File(undoDir, "u_" + sheet.viewId + "_0").getPath(), false));
		record.switchMode(SerialBuffer.Mode.Read);
		assertEquals(1, record.readInt());
		press(view, R.id.undo_btn);
		// Undo must restore the blank pixels and enable redo; with only one record, undo is then
		// disabled and the redo file r_<viewId>_0 has been written.
		assertTrue("undone", idleUntil(() -> Arrays.equals(blank, pixels(layer)) && view.findViewById(R.id.redo_btn).isEnabled()));
		assertFalse(view.findViewById(R.id.undo_btn).isEnabled());
		assertTrue(new File(undoDir, "r_" + sheet.viewId + "_0").exists());
		press(view, R.id.redo_btn);
		assertTrue("redone", idleUntil(() -> Arrays.equals(drawn, pixels(layer))));
		// After redo, the undo file for serial 0 is present again.
		assertTrue(new File(undoDir, "u_" + sheet.viewId + "_0").exists());
	}

	@Test
	public void eachUndoRecordLoadsAsTheClassOfItsOwnOpType() throws Exception {
		DrawCanvasView view = openNewLocalCanvas();
		Sheet sheet = view.sheets.getActiveSheet();
		File undoDir = new File(view.getActivity().documentPath, "undo");
		// loadUndoEntry is private, so it is reached by reflection; setAccessible allows the call.
		Method load = UndoManager.class.getDeclaredMethod("loadUndoEntry", boolean.class);
		load.setAccessible(true);
		for (String name : new String[] {"LayerPasteOp", "LayerDelete", "LayerIndexTask", "RemoveLayerAction", "LayerSelectTask", "MoveLayerAction",
				"LayerOpacityOp", "LayerVisibilityOp", "RestoreSelectionAction", "PasteLayerAction", "LayerBitmapOp", "LayerProperty", "LayerBlendModeOp",
				"LayerCellSelectOp", "SelectCellsAction", "LayerVisibilityAction", "PaletteAdd", "PaletteTask", "BrushAdd", "BrushTask", "MaterialAdd",
				"MaterialTask", "PaletteEdit", "BrushCreate", "PaletteAction", "BrushAction"}) {
			// Each name is a class in LayerPasteOp's package, built with its no-argument
			// constructor.
			CanvasOp op = (CanvasOp) Class.forName(LayerPasteOp.class.getPackage().getName() + "." + name).getConstructor().newInstance();
			op.attach(view, sheet.viewId);
			// Each packet is saved under the current undoSerial, which is then advanced, so each
			// op gets its own file before loadUndoEntry(false) is called.
			op.newPacket().saveToFile(new File(undoDir, "u_" + sheet.viewId + "_" + sheet.undoSerial).getPath(), false);
			sheet.undoSerial++;
			CanvasOp loaded = (CanvasOp) load.invoke(sheet.undoManager, false);
			// The name is the assert message, so a failure shows which op loaded as the wrong
			// class or op type.
			assertEquals(name, op.getClass(), loaded.getClass());
			assertEquals(name, op.opType, loaded.opType);
		}
	}
}
