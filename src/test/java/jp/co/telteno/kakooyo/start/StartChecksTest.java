package jp.co.telteno.kakooyo.start;

import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.popupsIdle;
import static jp.co.telteno.kakooyo.start.StartProgram.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.telteno.kakooyo.KakooyoDatabase;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ServerConfigs;
import jp.co.telteno.kakooyo.StartActivity;
import jp.co.telteno.kakooyo.lib.Preferences;

/** The start-up's checks and resets (database and presets, version, free space, permission, review, app version). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartChecksTest {
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	@Rule public final StandIn standIn = new StandIn();

	/** A later start, its news read already. */
	public static Context agreed() {
		Context context = RuntimeEnvironment.getApplication();
		for (String asked : new String[] { "ConsentAgreement", "GuideHowTo", "CheckPermission" }) Preferences.putBoolean(context, asked, true);
		Preferences.putString(context, "NewsId", "1");
		return context;
	}

	/** StartActivity, then MainActivity with the Intent it started, on a device with free 4 KB blocks of 1 GB; not waited on. */
	private static MainActivity launch(int free) throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage reports 262144 blocks in total, and free is given as both the free and the
		// available count, so launch(262144) reports the whole storage free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, free, free);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// Polls until StartActivity has asked to start another activity, and captures that Intent
		// inside the condition.
		assertTrue(idleUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null));
		return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The alert showing body, once it shows. */
	private static AlertDialog alert(Activity a, int body) throws InterruptedException {
		AlertDialog[] alert = new AlertDialog[1];
		// Polls the newest dialog until it is showing with exactly the text of the body resource;
		// a dialog with another message keeps the wait going.
		assertTrue(idleUntil(() -> (alert[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && alert[0].isShowing()
				&& a.getString(body).equals(String.valueOf(shadowOf(alert[0]).getMessage()))));
		return alert[0];
	}

	@Test
	public void appVersionChangeResetsWhatItNames() throws Exception {
		Context context = agreed();
		Preferences.putString(context, "AppVer", "0.3.3");
		Preferences.putBoolean(context, "PanelAppear", true);
		// Starting from a stored 0.3.3, the launch removes PanelAppear and rewrites the stored
		// version, while the consent stays agreed, so the main page shows.
		MainActivity main = launch(262144);
		assertTrue(idleUntil(() -> shown(main, R.id.main_page_online)));
		// Parts 4 and 5 changed: the drawing state goes, the consent stays.
		assertFalse(Preferences.contains(context, "PanelAppear"));
		assertEquals("0.3.3.2.1", Preferences.getString(context, "AppVer"));

		// Here the stored version's first part differs from the one just written, and the launch
		// clears the consent and shows tuto_pane.
		Preferences.putString(context, "AppVer", "1.3.3.2.1");
		MainActivity again = launch(262144);
		assertTrue(idleUntil(() -> shown(again, R.id.tuto_pane)));
		assertFalse(Preferences.getBoolean(context, "ConsentAgreement"));
	}

	@Test
	public void laterStartMakesThePresetsAndAsksForStorageAndAReview() throws Exception {
		Context context = agreed();
		// The permission flag set to false makes this launch ask for storage, and a count of 9
		// makes it the tenth launch.
		Preferences.putBoolean(context, "CheckPermission", false);
		Preferences.putInt(context, "LaunchCount", 9);
		MainActivity main = launch(262144);
		alert(main, R.string.alert_body_prompt_storage_permission).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> shadowOf(main).getLastRequestedPermission() != null));
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(STORAGE, asked.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// The grant is applied to the application before the result is delivered by hand with
		// grant result 0, which is PERMISSION_GRANTED, so both agree.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });
		assertTrue(Preferences.getBoolean(context, "CheckPermission") && Preferences.getString(context, "DeviceUUID") != null);

		// The tenth start asks for a review, once (-1 stops the count).
		alert(main, R.string.alert_body_app_review).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] market = new Intent[1]; // after the permission request's own
		// getNextStartedActivity hands out started intents one at a time; intents without data are
		// passed over until the store-page intent appears.
		assertTrue(idleUntil(() -> (market[0] = shadowOf(main).getNextStartedActivity()) != null && market[0].getData() != null));
		assertEquals("market://details?id=jp.co.telteno.kakooyo", market[0].getDataString());
		assertEquals(-1, Preferences.getInt(context, "LaunchCount"));
		// The database is opened only after the main page is up and no work is pending.
		assertTrue(idleUntil(() -> shown(main, R.id.main_page_online) && !main.viewRef.get().hasPendingWork()));

		// Every preset is in the database: each asset material, one palette a preset colour, brushes.
		KakooyoDatabase db = new KakooyoDatabase();
		db.openDatabase(main.viewRef.get().getBaseManager());
		int materials = 0;
		// The expected count is the number of entries in each material folder, summed; with
		// DeviceAssetList, each listing gives only the direct names.
		for (String category : main.getAssets().list("material")) materials += main.getAssets().list("material/" + category).length;
		assertEquals(materials, db.queryMaterials(null, null).size());
		assertEquals(ServerConfigs.paletteColors.length, db.queryPalettes(null).size());
		assertFalse(db.queryBrushes(null, null).isEmpty());
		db.closeDatabase();
	}

	@Test
	public void lowFreeSpaceAlertsBeforeTheConsentWhichBackDoesNotPass() throws Exception {
		MainActivity main = launch(12800); // 50 MB
		// The free-space alert, recognised by its ignore_cb, shows while the consent pane is still
		// hidden.
		assertTrue(idleUntil(() -> shown(main, R.id.ignore_cb)));
		assertFalse(shown(main, R.id.tuto_pane));
		main.findViewById(R.id.ignore_cb).performClick();
		main.findViewById(R.id.ok_btn).performClick();
		// Ticking ignore_cb before ok stores IgnoreFreeAreaAlert as true, and only after that does
		// the consent pane appear.
		assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.tuto_pane) && !shown(main, R.id.ignore_cb)));
		assertTrue(Preferences.getBoolean(main, "IgnoreFreeAreaAlert"));
		// Back on the consent neither agrees nor goes on.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Forty rounds of one idle pass followed by a 20 ms sleep give the app about 800 ms to
		// react to Back before the screen is checked.
		for (int tick = 0; tick < 40; tick++, Thread.sleep(20)) idleUntil(() -> true);
		assertTrue(!main.isFinishing() && shown(main, R.id.tuto_pane) && !shown(main, R.id.main_page_online));
		assertFalse(Preferences.getBoolean(main, "ConsentAgreement"));
	}

	@Test
	public void anOutdatedAppGetsTheAppVersionAlert() throws Exception {
		agreed();
		// With minClientVersion set to 1.0.1, start-up shows the app-version alert with an update
		// button.
		standIn.server.state.minClientVersion = "1.0.1";
		try {
			MainActivity main = launch(262144);
			assertTrue(idleUntil(() -> shown(main, R.id.store_btn)));
			assertEquals(main.getString(R.string.err_body_online_canvas_list_appver), text(main, R.id.body_text));
			assertEquals(main.getString(R.string.label_update_u), text(main, R.id.store_btn));
			main.findViewById(R.id.store_btn).performClick();
			// The update button opens the app's store page through a market URI.
			assertEquals("market://details?id=jp.co.telteno.kakooyo", shadowOf(main).getNextStartedActivity().getDataString());
			main.findViewById(R.id.ok_btn).performClick();
			assertTrue(idleUntil(() -> !shown(main, R.id.store_btn) && !main.viewRef.get().hasPendingWork()));
			// Once ok has closed the alert and the work has settled, the page's reason text gives
			// the app-version cause.
			assertEquals(main.getString(R.string.err_reason_body_appver), text(main, R.id.reason_text));
		} finally {
			// Cleared in finally, so the minimum is removed even when an assertion above fails.
			standIn.server.state.minClientVersion = null;
		}
	}
}
