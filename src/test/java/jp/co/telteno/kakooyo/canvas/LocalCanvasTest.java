/*
 * Robolectric tests that drive the real main and canvas activities for local canvases: creating
 * them through the new-canvas popup, drawing, closing with a save, playing back, reopening and
 * auto-saving. Control passes between screens by intent: next takes the intent an activity has
 * started, and launch or buildActivity turns it into the following activity. That following
 * activity is then waited on until it settles. Every step waits through idleUntil for its
 * condition before the next step reads any state. The stroke and layers helpers turn each sheet
 * into per-layer pixel arrays, so saved, replayed and reopened pictures can be compared.
 */
package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.DrawingTest.findAction;
import static jp.co.telteno.kakooyo.canvas.DrawingTest.pixels;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.popupsIdle;
import static jp.co.telteno.kakooyo.start.StartProgram.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telteno.kakooyo.CanvasActivity;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.play.PlayCanvasView;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.CanvasInfo.CanvasType;
import jp.co.telteno.kakooyo.popup.localcanvasnew.LocalCanvasTypeListCell;
import jp.co.telteno.kakooyo.start.StartProgram;
import jp.co.telteno.kakooyo.start.StandIn;

/** Local canvases from the Local page: created through the new-canvas popup, drawn, saved on close and auto-saved, played back, reopened. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalCanvasTest {
	@Rule public final StandIn standIn = new StandIn();

	/** A later start, the news closed, the Local footer tapped. */
	public static MainActivity localPage() throws InterruptedException {
		// The three flags are stored as true before startMain, so the activity starts with them
		// already in place.
		for (String key : new String[] {"ConsentAgreement", "GuideHowTo", "CheckPermission"}) Preferences.putBoolean(RuntimeEnvironment.getApplication(), key, true);
		MainActivity main = StartProgram.startMain();
		// The news view is closed only if it is showing; otherwise nothing is clicked.
		if (shown(main, R.id.info_web)) main.findViewById(R.id.close_btn).performClick();
		// The footer is tapped only after the main view has no pending work and pp_ctrl is gone,
		// so the tap lands on a settled screen.
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && !shown(main, R.id.pp_ctrl)));
		StartProgram.tap(main.findViewById(R.id.main_footer_local));
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.main_page_local)));
		return main;
	}

	/**
	 * Returns the latest dialog Robolectric recorded only while it is still showing; a dismissed
	 * one gives null, so callers can wait for alert() == null after pressing a button.
	 */
	public static AlertDialog alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() ? alert : null;
	}

	/**
	 * The one-element array carries the intent out of the lambda, which can only capture
	 * effectively final locals; getNextStartedActivity removes the intent it returns, so each
	 * started activity is taken once.
	 */
	private static Intent next(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		assertTrue("next activity", idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
		return next[0];
	}

	/**
	 * Builds and sets up a CanvasActivity from the intent, then waits until its panel control
	 * shows and the view has no pending work. The type parameter lets callers assign the result to
	 * a DrawCanvasView or a PlayCanvasView; the cast to CanvasView assumes canvas_view is one.
	 */
	private static <T extends View> T launch(Intent intent) throws InterruptedException {
		T view = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get().findViewById(R.id.canvas_view);
		assertTrue("launch finished", idleUntil(() -> view.findViewById(R.id.panel_ctrl).isShown() && !((CanvasView) view).hasPendingWork()));
		return view;
	}

	/**
	 * Depth-first search for a clickable LocalCanvasTypeListCell whose name_text equals the label.
	 * It returns the first match in child order, or null. A view that is not a ViewGroup ends the
	 * loop at once.
	 */
	private static View typeCell(View v, String label) {
		if (v instanceof LocalCanvasTypeListCell && v.hasOnClickListeners() && label.equals(((TextView) v.findViewById(R.id.name_text)).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View cell = typeCell(((ViewGroup) v).getChildAt(i), label);
			if (cell != null) return cell;
		}
		return null;
	}

	/** The new-canvas popup (opened unless open already) filled in and Create pressed. */
	private static void create(MainActivity main, String title, CanvasType type) throws InterruptedException {
		// The popup is opened only when its start button is not shown, so a call after a refused
		// title reuses the popup still open.
		if (!shown(main, R.id.start_btn)) main.findViewById(R.id.main_page_local).findViewById(R.id.new_btn).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.start_btn)));
		main.findViewById(R.id.canvas_type_pane).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.canvas_type_list)));
		// With no matching cell, typeCell returns null and this click throws.
		typeCell(main.findViewById(R.id.canvas_type_list), main.getString(type.labelResId)).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.start_btn)));
		// Confirms the chosen type reached the type pane before the title is typed.
		assertEquals(main.getString(type.labelResId), ((TextView) main.findViewById(R.id.canvas_type_text)).getText().toString());
		((EditText) main.findViewById(R.id.title_edit)).setText(title);
		main.findViewById(R.id.start_btn).performClick();
	}

	public static CanvasInfo canvasRec(MainView view, String id) throws InterruptedException {
		Object[] rows = new Object[1];
		// Only the callback's first argument is kept; the wait below ends once it has arrived.
		view.getBaseManager().getCanvasRec(Arrays.asList(id), null, null, 0, new CallbackHolder(null) {
			@Override
			public void handlePair(Object list, Object d) { rows[0] = list; }
		});
		assertTrue(idleUntil(() -> rows[0] != null));
		List<?> list = (List<?>) rows[0];
		// An empty result means no row for the id, given as null.
		return list.isEmpty() ? null : (CanvasInfo) list.get(0);
	}

	/** A pen stroke on the current layer, until drawn and its undo record stacked (500 ms later); then the pixels of each layer. */
	private static int[][] stroke(DrawCanvasView view) throws InterruptedException {
		view.setCurrentTool(ToolManager.ToolId.Pen);
		// The pen must be active, with no work pending, before the touch events go in.
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
		int[] before = pixels(view.sheets.getActiveSheet().getCurrentLayer());
		long t = SystemClock.uptimeMillis();
		// Starts 50 px left of centre; ten moves of 10 px right and 3 px down end at (x + 100, y +
		// 30), the point of the up event.
		float x = view.getWidth() / 2f - 50, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 3 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + 100, y + 30, 0));
		// t + 1000 is 750 ms after the up event at t + 250, past the 500 ms the undo record needs.
		assertTrue(idleUntil(() -> SystemClock.uptimeMillis() > t + 1000 && !view.hasPendingWork() && !Arrays.equals(before, pixels(view.sheets.getActiveSheet().getCurrentLayer()))));
		return layers(view.sheets.getActiveSheet());
	}

	/**
	 * One pixel array per layer in sheet order, index 0 first, so whole sheets compare with
	 * deepEquals or assertArrayEquals.
	 */
	private static int[][] layers(Sheet sheet) {
		int[][] layers = new int[sheet.getLayerCount()][];
		for (int i = 0; i < layers.length; i++) layers[i] = pixels(sheet.getLayerAt(i));
		return layers;
	}

	/** The return button, OK on the close alert, then the main screen the canvas screen hands back to, on its Local page. */
	private static MainActivity close(CanvasView view) throws InterruptedException {
		DrawingTest.press((DrawCanvasView) view, R.id.return_btn);
		assertTrue(idleUntil(() -> alert() != null));
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric only records the intent the canvas activity starts, so the main activity is
		// built from it here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next(view.getActivity())).setup().get();
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && popupsIdle(main)));
		// The Local footer is tapped only if that page is not already showing.
		if (!shown(main, R.id.main_page_local)) StartProgram.tap(main.findViewById(R.id.main_footer_local));
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.main_page_local)));
		return main;
	}

	@Test
	public void theNewCanvasPopupCreatesEachTypeAtItsSize() throws Exception {
		MainActivity main = localPage();
		// A title over 20 characters is refused with an alert and nothing opens.
		create(main, "abcdefghijklmnopqrstu", CanvasType.Square);
		assertTrue(idleUntil(() -> alert() != null));
		assertEquals(main.getString(R.string.alert_body_canvas_title_over_form, 20), ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && !main.viewRef.get().hasPendingWork()));
		// Nothing started: the refused title leaves no intent behind.
		assertNull(shadowOf(main).getNextStartedActivity());

		// The popup stays open; an empty title takes its default name, the time it opened, shown in the hint.
		String hint = ((EditText) main.findViewById(R.id.title_edit)).getHint().toString();
		create(main, "", CanvasType.Landscape);
		DrawCanvasView land = launch(next(main));
		String title = canvasRec((MainView) main.viewRef.get(), land.canvasId).title;
		// The stored title must be a four-digit year, two-digit month and day, and a time to the
		// second, and must appear in the earlier hint.
		assertTrue(title, title.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d") && hint.contains(title));
		Layer layer = land.sheets.getActiveSheet().getCurrentLayer();
		// Compared as floating point with a tolerance of zero, so the sizes must match exactly.
		assertEquals(CanvasType.Landscape.canvasSizeDoubleDensity.width, layer.surface.getBitmap().getWidth(), 0);
		assertEquals(CanvasType.Landscape.canvasSizeDoubleDensity.height, layer.surface.getBitmap().getHeight(), 0);

		MainActivity again = localPage();
		create(again, "Cube", CanvasType.Square);
		DrawCanvasView square = launch(next(again));
		assertEquals("Cube", canvasRec((MainView) again.viewRef.get(), square.canvasId).title);
		// A square canvas gives a 500 by 500 pixel layer here.
		assertEquals(500, square.sheets.getActiveSheet().getCurrentLayer().surface.getBitmap().getWidth());
		assertEquals(500, square.sheets.getActiveSheet().getCurrentLayer().surface.getBitmap().getHeight());
	}

	@Test
	public void aClosedCanvasIsSavedPlaysBackToTheSamePictureAndReopensTheSame() throws Exception {
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		File dir = new File(view.getActivity().documentPath, "canvas/" + view.canvasId);
		// The thumbnail is read before any stroke, so a later read can show it was redrawn.
		byte[] blankThumb = Files.readAllBytes(new File(dir, "thumb.png").toPath());
		stroke(view);
		// A second layer is added before the second stroke, so drawn holds two layers.
		DrawingTest.press(view, R.id.ly_add_btn);
		int[][] drawn = stroke(view);
		assertEquals(2, drawn.length);
		// Cancel on the close alert keeps drawing, nothing saved yet.
		DrawingTest.press(view, R.id.return_btn);
		assertTrue(idleUntil(() -> alert() != null));
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(idleUntil(() -> alert() == null && !view.hasPendingWork()));
		assertFalse(view.getActivity().isFinishing() || view.hasCloser());
		// After Cancel the unsaved log is still in action.tmp.
		assertTrue(new File(dir, "action.tmp").exists());
		MainActivity main = close(view);
		// Saved: the sheet, its thumbnail, the log moved from action.tmp to action.bin, the database row.
		assertTrue(new File(dir, "sheet.bin").length() > 0);
		assertFalse("thumbnail redrawn", Arrays.equals(blankThumb, Files.readAllBytes(new File(dir, "thumb.png").toPath())));
		assertFalse(new File(dir, "action.tmp").exists());
		assertNotNull("stroke in the log", findAction(new File(dir, "action.bin"), 4));
		assertEquals("t", canvasRec((MainView) main.viewRef.get(), view.canvasId).title);
		ImageView thumb = main.findViewById(R.id.canvas_thumb);
		assertTrue("thumbnail listed", idleUntil(() -> thumb.getDrawable() != null));

		main.findViewById(R.id.play_btn).performClick();
		PlayCanvasView play = launch(next(main));
		assertTrue(idleUntil(() -> play.findViewById(R.id.play_bg).isShown() && !play.hasPendingWork()));
		play.findViewById(R.id.play_bg).performClick();
		// The replay starts from a blank sheet and draws the logged actions (both strokes, the added layer) again.
		boolean[] redrawn = new boolean[1];
		assertTrue("replay ended", idleUntil(() -> {
			Sheet sheet = play.sheets.getActiveSheet();
			redrawn[0] |= sheet == null || !Arrays.deepEquals(drawn, layers(sheet));
			return redrawn[0] && play.findViewById(R.id.play_bg).isShown() && !play.hasPendingWork();
		}));
		assertArrayEquals(drawn, layers(play.sheets.getActiveSheet()));

		play.findViewById(R.id.return_btn).performClick();
		// The main activity is built from the intent the play screen started on return.
		MainActivity back = Robolectric.buildActivity(MainActivity.class, next(play.getActivity())).setup().get();
		assertTrue(idleUntil(() -> !back.viewRef.get().hasPendingWork() && popupsIdle(back) && shown(back, R.id.draw_btn)));
		back.findViewById(R.id.draw_btn).performClick();
		DrawCanvasView reopened = launch(next(back));
		assertEquals(view.canvasId, reopened.canvasId);
		assertArrayEquals(drawn, layers(reopened.sheets.getActiveSheet()));
	}

	/**
	 * Wraps the reflective read so it can run inside a lambda, which cannot throw the checked
	 * IllegalAccessException; a failure becomes an AssertionError.
	 */
	private static long longOf(Field field, Object of) {
		try {
			return field.getLong(of);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void autoSaveRunsOnceTheChosenIntervalHasPassed() throws Exception {
		// Auto-save interval set to 10 before the canvas opens.
		Preferences.putInt(RuntimeEnvironment.getApplication(), "AutoSaveMin", 10);
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		File dir = new File(view.getActivity().documentPath, "canvas/" + view.canvasId);
		byte[] blank = Files.readAllBytes(new File(dir, "sheet.bin").toPath());
		stroke(view);
		// The wall clock the view reads is moved on by shifting its two save times back.
		Field[] times = {DrawCanvasView.class.getDeclaredField("autoSaveTime"), DrawCanvasView.class.getDeclaredField("lastAutoSaveTime")};
		for (Field time : times) time.setAccessible(true);
		// Both times move back 9 minutes (540000 ms), as if 9 minutes had passed on the clock the
		// view reads.
		for (Field time : times) time.setLong(view, time.getLong(view) - 9 * 60000);
		// The view looks again (every 10 s) and takes the check's time as its new start.
		assertTrue(idleUntil(() -> System.currentTimeMillis() - longOf(times[0], view) < 10000));
		assertTrue("not yet after 9 minutes", new File(dir, "action.tmp").exists());
		// Nine of the ten minutes: the log is still unsaved and the sheet still has pending
		// actions.
		assertTrue(view.sheets.getActiveSheet().pendingCount != 0);
		// Another 2 minutes back makes 11 in all, past the 10-minute interval.
		for (Field time : times) time.setLong(view, time.getLong(view) - 2 * 60000);
		assertTrue("saved after 11", idleUntil(() -> !new File(dir, "action.tmp").exists() && !view.hasPendingWork()));
		// The save clears the pending count along with action.tmp.
		assertEquals(0, view.sheets.getActiveSheet().pendingCount);
		assertNotNull(findAction(new File(dir, "action.bin"), 4));
		// sheet.bin now differs from the blank sheet written when the canvas was created.
		assertFalse(Arrays.equals(blank, Files.readAllBytes(new File(dir, "sheet.bin").toPath())));
	}
}
