/*
 * Robolectric test of the canvas settings popup on a new local canvas. It first draws stylus
 * strokes with the ToolsTest helpers under the default settings: the logged pressure stays light,
 * the stylus button's end erases, and a zigzag stroke is drawn uncorrected and then undone. It
 * then flips all four switches, checks that they are stored in Preferences and shown again when
 * the popup reopens, and draws again to see each change take effect. openSettings and
 * closeSettings drive the popup through the menu tab, and lastStroke reads the final logged stroke
 * back from action.tmp.
 */
package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.DrawingTest.openNewLocalCanvas;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.pixels;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.press;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.at;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.choose;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.draws;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.event;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.line;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.path;
import static jp.co.telteno.kakooyo.canvas.UndoZoomTest.settle;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Switch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.command.StrokeCommand;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.start.StandIn;

/** The canvas settings popup: each setting kept and applied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasSettingsTest {
	/**
	 * Tool type given to every path call, so the strokes come in as stylus input; only the last
	 * check uses a finger.
	 */
	private static final int STYLUS = MotionEvent.TOOL_TYPE_STYLUS;
	@Rule public final StandIn standIn = new StandIn();

	/** The menu tab's list, its "Settings" item, and the popup once it has opened. */
	static Switch[] openSettings(DrawCanvasView view) throws InterruptedException {
		// The dialog already showing is kept so the wait below can tell the menu's new dialog from
		// it.
		AlertDialog old = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		press(view, R.id.menu_btn);
		AlertDialog[] menu = new AlertDialog[1];
		// A one-element array lets the lambda store the dialog it finds; the wait ends only when a
		// dialog other than old is showing.
		assertTrue(idleUntil(() -> (menu[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != old && menu[0] != null && menu[0].isShowing()));
		// Index 1 of the menu's list is its Settings item.
		shadowOf(menu[0]).clickOnItem(1);
		// Waits until the popup's first switch is attached and shown and the view is idle, so the
		// switches looked up below belong to the open popup.
		assertTrue(idleUntil(() -> view.getActivity().findViewById(R.id.hand_shake_sw) != null && view.getActivity().findViewById(R.id.hand_shake_sw).isShown() && !view.hasPendingWork()));
		Switch[] s = new Switch[4];
		// The order of these ids fixes the indexes callers use: 0 hand-shake, 1 pressure, 2 stylus
		// button, 3 stylus only.
		int[] ids = {R.id.hand_shake_sw, R.id.use_press_sw, R.id.use_btn_sw, R.id.only_stylus_sw};
		for (int i = 0; i < 4; i++) s[i] = (Switch) view.getActivity().findViewById(ids[i]);
		return s;
	}

	static void closeSettings(DrawCanvasView view) throws InterruptedException {
		view.getActivity().findViewById(R.id.close_btn).performClick();
		// The popup counts as closed once its hand-shake switch can no longer be found.
		assertTrue(idleUntil(() -> view.getActivity().findViewById(R.id.hand_shake_sw) == null && !view.hasPendingWork()));
	}

	/** The last stroke logged to action.tmp (length-prefixed records, as DrawingTest.findAction reads them). */
	private static StrokeCommand lastStroke(DrawCanvasView view) {
		File log = new File(view.getActivity().documentPath, "canvas/" + view.canvasId + "/action.tmp");
		StrokeCommand last = null;
		try (FileInputStream in = new FileInputStream(log)) {
			// The loop stops when fewer than 4 bytes remain, too few for another record's length
			// prefix.
			while (in.available() >= 4) {
				SerialBuffer record = new SerialBuffer();
				record.readFromStream(in, true);
				record.switchMode(SerialBuffer.Mode.Read);
				// The leading int is the action type; only records of type 4 are decoded as
				// StrokeCommand, and the buffer is rewound so deserialize reads the record from
				// its start.
				if (record.readInt() != 4) continue;
				record.rewind();
				last = new StrokeCommand();
				// last is overwritten on each match, so the result is the final stroke in the
				// file, or null if there is none.
				last.deserialize(record);
			}
		} catch (IOException e) {
			// A log that is missing or unreadable also gives null, which the idleUntil polls below
			// treat as not logged yet.
			return null;
		}
		return last;
	}

	@Test
	public void canvasSettingsAreKeptAndGovernPressureTheStylusButtonStylusOnlyAndHandShake() throws Exception {
		DrawCanvasView view = openNewLocalCanvas();
		Context app = view.getActivity().getApplicationContext();
		Layer layer = view.sheets.getActiveSheet().getCurrentLayer();
		choose(view, ToolId.Pen);
		// Pen colour with 255 passed to toArgb; pixels drawn once pressure is off are compared
		// with it.
		int ink = view.brushStore.getPalette().getSettings().toArgb(255);

		// Defaults: pressure and the stylus button on. A light stylus stroke is logged with its pressure; the button's end
		// erases across it.
		path(view, STYLUS, 0, 0.1f, line(80, 120, 240, 120));
		assertTrue(idleUntil(() -> lastStroke(view) != null));
		// The pressure of 0.1 given to path is logged in the points' z, so a point from the middle
		// of the stroke must lie between 0 and 0.5.
		float light = lastStroke(view).points[5].z;
		assertTrue(light > 0 && light < 0.5f);
		path(view, STYLUS, MotionEvent.BUTTON_SECONDARY, 1, line(160, 100, 160, 140));
		// The button stroke crosses the first stroke at x = 160; its end erases there, so the
		// alpha byte (the top 8 bits) is 0.
		assertEquals(0, at(view, layer, 160, 120) >>> 24);
		// The same jittering stroke without hand-shake correction, then undone.
		float[] jitter = new float[82];
		for (int i = 0; i <= 40; i++) {
			jitter[2 * i] = 100 + 2 * i;
			jitter[2 * i + 1] = 300 + (i % 2) * 2;
		}
		settle(view);
		// plain is taken after settle, so it holds the layer as it is just before the jitter
		// stroke.
		int[] plain = pixels(layer);
		path(view, STYLUS, 0, 1, jitter);
		int[] shaky = pixels(layer);
		settle(view);
		press(view, R.id.undo_btn);
		// The undo counts as done only once the layer matches plain again and the view is idle.
		assertTrue(idleUntil(() -> Arrays.equals(plain, pixels(layer)) && !view.hasPendingWork()));

		Switch[] s = openSettings(view);
		assertFalse(s[0].isChecked());
		assertTrue(s[1].isChecked());
		assertTrue(s[2].isChecked());
		assertFalse(s[3].isChecked());
		// One click flips each switch; the asserts below read the stored values.
		for (Switch each : s) each.performClick();
		assertTrue(Preferences.getBoolean(app, "CorrectHandShake"));
		assertTrue(Preferences.getBoolean(app, "DisStylusPress"));
		// With pressure turned off, the popup's press_hard_seek control is disabled.
		assertFalse(view.getActivity().findViewById(R.id.press_hard_seek).isEnabled());
		assertTrue(Preferences.getBoolean(app, "DisStylusBtn"));
		assertTrue(Preferences.getBoolean(app, "DrawOnlyStylus"));
		closeSettings(view);
		// Reopening the popup shows the stored values, so each switch keeps its flipped state.
		s = openSettings(view);
		assertTrue(s[0].isChecked());
		assertFalse(s[1].isChecked());
		assertFalse(s[2].isChecked());
		assertTrue(s[3].isChecked());
		closeSettings(view);

		// Pressure off: the same light stroke is logged at full pressure.
		path(view, STYLUS, 0, 0.1f, line(80, 180, 240, 180));
		FloatPoint start = new FloatPoint(80, 180);
		view.viewToVirtual(start);
		// start is converted to canvas coordinates; the wait ends when the last logged stroke
		// begins at y = 180, so earlier strokes are not read.
		assertTrue(idleUntil(() -> Math.abs(lastStroke(view).points[0].y - start.y) < 1));
		// With pressure off, the 0.1 input is logged as exactly 1.
		assertEquals(1, lastStroke(view).points[5].z, 0);
		// The button off: its end draws.
		path(view, STYLUS, MotionEvent.BUTTON_SECONDARY, 1, line(200, 160, 200, 200));
		// With the button off, its stroke from y = 160 to 200 lays plain ink at its middle and
		// near its start.
		assertEquals(ink, at(view, layer, 200, 180));
		assertEquals(ink, at(view, layer, 200, 165));
		// Hand-shake correction on: the same jittering stroke draws other pixels.
		path(view, STYLUS, 0, 1, jitter);
		// The jitter stroke is drawn again, now with hand-shake correction on, and the layer must
		// differ from shaky.
		assertFalse(Arrays.equals(shaky, pixels(layer)));
		// Stylus only: a finger pans instead of drawing.
		int[] before = pixels(layer);
		float left = view.viewport.left;
		long t = SystemClock.uptimeMillis();
		int f = MotionEvent.TOOL_TYPE_FINGER;
		// A finger moving 30 px to the right must shift viewport.left by 30 (within 0.5), so the
		// touch pans.
		view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, f, 0, 1, 100, 250));
		view.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, f, 0, 1, 130, 250));
		assertEquals(left + 30, view.viewport.left, 0.5);
		view.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, f, 0, 1, 130, 250));
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
		// The pan stays after the release, and the layer is unchanged because the finger drew
		// nothing.
		assertEquals(left + 30, view.viewport.left, 0.5);
		assertArrayEquals(before, pixels(layer));
	}
}
