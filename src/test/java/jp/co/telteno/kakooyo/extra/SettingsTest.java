/*
 * Tests the canvas settings page and also holds the shared helpers that the other tests import:
 * idle, find, row and extraPage. The test edits the app's SQLite file directly through sql to set
 * up a state, drives the settings rows, and then checks rows, preferences and table counts. It
 * ends on the drawing screen, checking that a brush picked there updates the current brush in
 * place and can be undone.
 */
package jp.co.telteno.kakooyo.extra;

import static jp.co.telteno.kakooyo.export.GalleryShareTest.*;
import static jp.co.telteno.kakooyo.start.StartProgram.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import java.io.File;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.DrawingTest;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraEntryListCell;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageBase;
import jp.co.telteno.kakooyo.main.extra.setting.MainPageExtraPageSetting;
import jp.co.telteno.kakooyo.main.extra.setting.MainPageExtraPageSettingCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.start.StandIn;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/** The Extra page's canvas settings, each kept and acted on. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	@Rule public final StandIn standIn = new StandIn();

	public static void idle(MainActivity main) throws InterruptedException {
		assertTrue("idle", idleUntil(() -> popupsIdle(main) && !main.viewRef.get().hasPendingWork()));
	}

	/** The last shown view of the class in main's window (the top page, for stacked pages). */
	public static <T extends View> T find(MainActivity main, Class<T> type) {
		return find(main.getWindow().getDecorView(), type);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// isShown requires the view and every ancestor to be visible, so views on hidden pages are
		// never returned.
		T found = type.isInstance(v) && v.isShown() ? type.cast(v) : null;
		// Every child is searched and a later match replaces an earlier one, so the result is the
		// last shown match in tree order; a match nested inside another match also wins over its
		// container.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T inner = find(((ViewGroup) v).getChildAt(i), type);
			if (inner != null) found = inner;
		}
		return found;
	}

	/** The row at position of the shown page's entry list, once the main screen is idle. */
	public static MainPageExtraEntryListCell row(MainActivity main, Class<? extends MainPageExtraPageBase> page, int position) throws InterruptedException {
		assertTrue(idleUntil(() -> popupsIdle(main) && !main.viewRef.get().hasPendingWork() && find(main, page) != null));
		ListView list = find(main, page).findViewById(R.id.list);
		// Only the rows the ListView has laid out as children are searched, matched by their
		// position field; a row that is not laid out throws an AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((MainPageExtraEntryListCell) list.getChildAt(i)).position == position) return (MainPageExtraEntryListCell) list.getChildAt(i);
		}
		throw new AssertionError("no row " + position);
	}

	/** A later start to the Extra page, the news closed. */
	public static MainActivity extraPage() throws InterruptedException {
		// Marks the three first-start steps as already done on the application's preferences, as
		// on a later start.
		for (String key : new String[] { "ConsentAgreement", "GuideHowTo", "CheckPermission" }) Preferences.putBoolean(RuntimeEnvironment.getApplication(), key, true);
		MainActivity main = startMain();
		main.findViewById(R.id.close_btn).performClick();
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && !shown(main, R.id.pp_ctrl)));
		tap(main.findViewById(R.id.main_footer_extra));
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.main_page_extra)));
		return main;
	}

	private static long sql(MainActivity main, String statement) {
		// Each call opens, and finally closes, its own read-write connection to kakooyo.db under
		// documentPath.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.documentPath + "/kakooyo.db", null, SQLiteDatabase.OPEN_READWRITE);
		try (Cursor c = db.rawQuery(statement, null)) {
			// A query that returns a row yields its first column, such as a COUNT(*); a statement
			// with no result rows, such as the DELETEs, yields getCount(), which is 0.
			return c.moveToFirst() ? c.getLong(0) : c.getCount();
		} finally {
			db.close();
		}
	}

	@Test
	public void canvasSettingsAreKeptAndActedOn() throws Exception {
		MainActivity main = extraPage();
		// These preset counts are recorded first; each reset below must bring its table back to
		// exactly these numbers.
		long brushes = sql(main, "SELECT COUNT(*) FROM brush"), palettes = sql(main, "SELECT COUNT(*) FROM palette");
		assertTrue(brushes > 2 && palettes > 4);
		main.findViewById(R.id.setting_btn).performClick();
		row(main, MainPageExtraPageSetting.class, 1).performClick();

		// Reset brushes: cancelled, nothing changes; confirmed, the preset brushes come back.
		sql(main, "DELETE FROM brush WHERE _order > 1");
		long left = sql(main, "SELECT COUNT(*) FROM brush");
		row(main, MainPageExtraPageSettingCanvas.class, 1).performClick();
		AlertDialog alert = dialog(null);
		assertEquals(main.getString(R.string.alert_body_reset_brush), message(alert));
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		row(main, MainPageExtraPageSettingCanvas.class, 1).performClick();
		// Checked once the dialog has reopened, which proves the earlier No changed nothing;
		// answer then presses Yes on this second dialog.
		assertEquals(left, sql(main, "SELECT COUNT(*) FROM brush"));
		alert = answer(dialog(alert), AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.label_done_reset), message(alert));
		assertEquals(brushes, sql(main, "SELECT COUNT(*) FROM brush"));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Reset palette: the preset colours come back.
		sql(main, "DELETE FROM palette WHERE _order > 3");
		row(main, MainPageExtraPageSettingCanvas.class, 2).performClick();
		alert = dialog(alert);
		assertEquals(main.getString(R.string.alert_body_reset_palette), message(alert));
		alert = answer(alert, AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.label_done_reset), message(alert));
		assertEquals(palettes, sql(main, "SELECT COUNT(*) FROM palette"));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Rebuild the database (ResetDB popup): cancelled, nothing changes; confirmed, the tables are
		// made anew and a canvas folder without its record gets one, named by the folder's time.
		sql(main, "DELETE FROM palette WHERE _order > 3");
		// Creates a folder under canvas/ that has no database record; after the rebuild, the
		// canvas table must hold exactly one row for it, and its title must fit the query's
		// pattern.
		assertTrue(new File(main.documentPath, "canvas/1500000000000_x").mkdirs());
		// The popup is opened twice, cancelled first and then confirmed; only the state after OK
		// is checked, and the palette rows deleted just above must be back by then.
		for (int button : new int[] { R.id.cancel_btn, R.id.ok_btn }) {
			row(main, MainPageExtraPageSettingCanvas.class, 3).performClick();
			assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, button)));
			main.findViewById(button).performClick();
		}
		alert = dialog(alert);
		assertEquals(main.getString(R.string.label_done_reset), message(alert));
		assertEquals(palettes, sql(main, "SELECT COUNT(*) FROM palette"));
		assertEquals(1, sql(main, "SELECT COUNT(*) FROM canvas WHERE _identifier = '1500000000000_x' AND _title LIKE '2017/07/1_ __:__:__'"));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Auto save: the popup's choice is kept and shown on the row.
		int[][] choices = { { R.id.auto_save_min_30_choice, 30 }, { R.id.auto_save_none_choice, 0 } };
		for (int[] choice : choices) {
			row(main, MainPageExtraPageSettingCanvas.class, 7).findViewById(R.id.entry_btn).performClick();
			assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, choice[0])));
			main.findViewById(choice[0]).performClick();
			// The row is looked up again through row, which also waits for the popup to close
			// first.
			Button button = row(main, MainPageExtraPageSettingCanvas.class, 7).findViewById(R.id.entry_btn);
			assertEquals(choice[1], Preferences.getInt(main, "AutoSaveMin"));
			assertEquals(choice[1] == 0 ? main.getString(R.string.label_none) : "Every 30 min", button.getText().toString());
		}

		// The system-undo and brush-alpha switches: kept, and shown again when the page reopens.
		((Switch) row(main, MainPageExtraPageSettingCanvas.class, 5).findViewById(R.id.entry_sw)).performClick();
		((Switch) row(main, MainPageExtraPageSettingCanvas.class, 6).findViewById(R.id.entry_sw)).performClick();
		// One click on each switch must leave true stored under both UseSysUndo and NotBrsAlpha.
		assertTrue(Preferences.getBoolean(main, "UseSysUndo") && Preferences.getBoolean(main, "NotBrsAlpha"));
		find(main, MainPageExtraPageSettingCanvas.class).findViewById(R.id.return_btn).performClick();
		row(main, MainPageExtraPageSetting.class, 1).performClick();
		// The switches are read after the page was left and reopened, so their checked state must
		// match the stored values.
		assertTrue(((Switch) row(main, MainPageExtraPageSettingCanvas.class, 5).findViewById(R.id.entry_sw)).isChecked());
		assertTrue(((Switch) row(main, MainPageExtraPageSettingCanvas.class, 6).findViewById(R.id.entry_sw)).isChecked());

		// On the drawing screen, picking a preset brush keeps the brush's opacity and is undoable.
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		// The brush is taken before the selection and the asserts read that same object, so they
		// pass only if the selection updates it in place.
		BrushSettings3 brush = view.brushStore.getBrush(BrushSettings3.ToolType.Brush1);
		brush.color = 0x40;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.documentPath + "/kakooyo.db", null, SQLiteDatabase.OPEN_READONLY);
		// Takes a stored brush identifier of the Brush1 type; stringForQuery returns the first
		// row's first column.
		String other = DatabaseUtils.stringForQuery(db, "SELECT _identifier FROM brush WHERE _brush_type = ?", new String[] { "" + BrushSettings3.ToolType.Brush1.ordinal() });
		db.close();
		// Undo starts disabled on the new canvas, so its becoming enabled shows that the selection
		// itself was recorded as an undoable step.
		assertFalse(view.findViewById(R.id.undo_btn).isEnabled());
		view.onBrushSelected((PanelBrush) view.getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush), BrushSettings3.ToolType.Brush1, other);
		assertTrue(idleUntil(() -> !view.hasPendingWork() && view.findViewById(R.id.undo_btn).isEnabled()));
		assertEquals(other, brush.label);
		// The colour value set before the selection must survive it, while the label changes to
		// the picked brush's identifier.
		assertEquals(0x40, brush.color);
	}
}
