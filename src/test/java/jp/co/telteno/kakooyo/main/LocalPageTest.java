/*
 * Drives MainActivity's Local page end to end. It creates three local canvases, waits for their
 * thumbnails, steps through the four sort choices, renames one canvas through its info popup and
 * deletes through alerts. Helpers walk the view tree for shown grid cells, order them by screen
 * height and read their titles. idle() waits until the popups, the main view's pending work and
 * the pp_ctrl view have all settled. Each action is followed by an idleUntil wait before its
 * result is checked.
 */
package jp.co.telteno.kakooyo.main;

import static jp.co.telteno.kakooyo.canvas.LocalCanvasTest.alert;
import static jp.co.telteno.kakooyo.canvas.LocalCanvasTest.canvasRec;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.popupsIdle;
import static jp.co.telteno.kakooyo.start.StartProgram.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.DrawingTest;
import jp.co.telteno.kakooyo.canvas.LocalCanvasTest;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.main.local.MainPageLocalGridCell;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.CanvasInfo.CanvasType;
import jp.co.telteno.kakooyo.start.StandIn;

/** The Local page's list of local canvases: thumbnails, the four sort orders, rename through the info popup, delete. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LocalPageTest {
	@Rule public final StandIn standIn = new StandIn();

	/**
	 * Walks the tree depth-first and keeps only cells that are shown, so cells that exist but are
	 * hidden are left out.
	 */
	private static void cells(View v, List<MainPageLocalGridCell> out) {
		if (v instanceof MainPageLocalGridCell && v.isShown()) out.add((MainPageLocalGridCell) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
	}

	/** The listed cells, top to bottom. */
	private static List<MainPageLocalGridCell> cells(MainActivity main) {
		List<MainPageLocalGridCell> cells = new ArrayList<>();
		cells(main.findViewById(R.id.main_page_local), cells);
		// Cells are ordered by window y. List.sort is stable, so cells at the same height keep
		// their tree order.
		cells.sort(Comparator.comparingInt(c -> { int[] at = new int[2]; c.getLocationInWindow(at); return at[1]; }));
		return cells;
	}

	private static List<String> titles(MainActivity main) {
		List<String> titles = new ArrayList<>();
		for (MainPageLocalGridCell cell : cells(main)) titles.add(((TextView) cell.findViewById(R.id.canvas_title)).getText().toString());
		return titles;
	}

	private static MainPageLocalGridCell cell(MainActivity main, String title) {
		// A missing title makes indexOf return -1 and get throw, which fails the test at once.
		return cells(main).get(titles(main).indexOf(title));
	}

	private static boolean idle(MainActivity main) {
		// A shown pp_ctrl counts as busy, as do open popups or pending work on the main view.
		return popupsIdle(main) && !main.viewRef.get().hasPendingWork() && !shown(main, R.id.pp_ctrl);
	}

	@Test
	public void theListShowsThumbnailsSortsEachWayRenamesAndDeletes() throws Exception {
		// Two canvases created as the new-canvas popup hands them on, a second apart, then a third left open in the drawing screen.
		for (String title : new String[] {"c-sea", "b-sky"}) {
			MainActivity main = LocalCanvasTest.localPage();
			((MainView) main.viewRef.get()).onCreate(title, CanvasType.Square);
			assertTrue(idleUntil(() -> shadowOf(main).getNextStartedActivity() != null));
			// The one-second gap gives the canvases different creation times, so the date sorts
			// order them strictly.
			Thread.sleep(1000);
		}
		String open = DrawingTest.openNewLocalCanvas().canvasId;
		MainActivity main = LocalCanvasTest.localPage();
		MainView mainView = (MainView) main.viewRef.get();
		assertTrue(idleUntil(() -> titles(main).size() == 3));
		// The initial order is newest first.
		assertEquals(Arrays.asList("t", "b-sky", "c-sea"), titles(main));
		// Each cell's thumbnail is waited on separately, as it may be set later than the title.
		for (MainPageLocalGridCell cell : cells(main)) assertTrue(idleUntil(() -> ((ImageView) cell.findViewById(R.id.canvas_thumb)).getDrawable() != null));

		int[] choices = {R.id.date_asc_choice, R.id.title_desc_choice, R.id.title_asc_choice, R.id.date_desc_choice};
		int[] labels = {R.string.label_sort_date_asc, R.string.label_sort_title_des, R.string.label_sort_title_asc, R.string.label_sort_date_des};
		String[][] orders = {{"c-sea", "b-sky", "t"}, {"t", "c-sea", "b-sky"}, {"b-sky", "c-sea", "t"}, {"t", "b-sky", "c-sea"}};
		for (int i = 0; i < choices.length; i++) {
			main.findViewById(R.id.sort_btn).performClick();
			int choice = choices[i];
			assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, choice)));
			main.findViewById(choice).performClick();
			assertTrue(idleUntil(() -> idle(main)));
			assertEquals(Arrays.asList(orders[i]), titles(main));
			assertEquals(main.getString(labels[i]), ((Button) main.findViewById(R.id.sort_btn)).getText().toString());
			// The stored value follows the choice: date ascending is 1, title descending 2, title
			// ascending 3 and date descending 0. The last pass restores date descending, the order
			// the rest of the test assumes.
			assertEquals((i + 1) % 4, Preferences.getInt(RuntimeEnvironment.getApplication(), "LocListSort"));
		}

		// Rename through the info popup: an empty title is refused with an alert and the popup stays.
		String renamed = cell(main, "b-sky").pageKey;
		cell(main, "b-sky").findViewById(R.id.info_btn).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.rename_btn)));
		assertEquals(main.getString(CanvasType.Square.labelResId), ((TextView) main.findViewById(R.id.canvas_type_text)).getText().toString());
		((EditText) main.findViewById(R.id.title_edit)).setText("");
		main.findViewById(R.id.rename_btn).performClick();
		assertTrue(idleUntil(() -> alert() != null));
		assertEquals(main.getString(R.string.alert_body_canvas_title_empty), ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && !mainView.hasPendingWork()));
		// After the alert's OK, the info popup is still open with its rename button.
		assertTrue(shown(main, R.id.rename_btn));
		((EditText) main.findViewById(R.id.title_edit)).setText("a-field");
		main.findViewById(R.id.rename_btn).performClick();
		assertTrue(idleUntil(() -> idle(main)));
		// Under date descending, the renamed canvas keeps its place and only its title changes.
		assertEquals(Arrays.asList("t", "a-field", "c-sea"), titles(main));
		assertEquals("a-field", canvasRec(mainView, renamed).title);
		CanvasInfo stored = new CanvasInfo();
		// The new title is also written to canvas_rec.js on disk, not only to the in-memory
		// record.
		assertTrue(stored.loadFromFile(main.documentPath + "/canvas/" + renamed + "/canvas_rec.js"));
		assertEquals("a-field", stored.title);

		// The canvas left open still holds action.tmp: its delete alert calls it damaged; Cancel keeps it.
		cell(main, "t").findViewById(R.id.delete_btn).performClick();
		assertTrue(idleUntil(() -> alert() != null));
		// Because the canvas still holds action.tmp, its alert uses the invalid-canvas text, yet
		// the positive button still reads Delete.
		assertEquals(main.getString(R.string.alert_body_delete_invalid_canvas_form, "t"), ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
		assertEquals(main.getString(R.string.label_delete), alert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(idleUntil(() -> idle(main)));
		assertTrue(new File(main.documentPath, "canvas/" + open).exists());

		String deleted = cell(main, "c-sea").pageKey;
		cell(main, "c-sea").findViewById(R.id.delete_btn).performClick();
		assertTrue(idleUntil(() -> alert() != null));
		assertEquals(main.getString(R.string.alert_body_delete_canvas_form, "c-sea"), ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for two titles confirms the list has reloaded, not just that the alert closed.
		assertTrue(idleUntil(() -> idle(main) && titles(main).size() == 2));
		assertEquals(Arrays.asList("t", "a-field"), titles(main));
		// Deleting removes both the canvas folder and the in-memory record.
		assertFalse(new File(main.documentPath, "canvas/" + deleted).exists());
		assertNull(canvasRec(mainView, deleted));
	}
}
