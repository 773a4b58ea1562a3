/*
 * Drives the drawing screen's share menu through Robolectric's alert and package-manager shadows.
 * shareMenu draws one pen stroke the first time, opens the menu, and waits for the new alert.
 * answer presses a dialog button or a menu item by its label, then waits for the alert that
 * follows, so each step hands the next dialog to the caller. The first test checks the refused
 * save without storage permission, then decodes each saved PNG and compares it with the layer's
 * pixels. The second test checks the chooser intent built once apps that take PNGs are registered.
 */
package jp.co.telteno.kakooyo.export;

import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.DrawingTest;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.start.StandIn;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The drawing screen's share menu: the picture saved to the gallery, or handed to the system chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryShareTest {
	@Rule public final StandIn standIn = new StandIn();

	/** The next alert the app shows after last. */
	public static AlertDialog dialog(AlertDialog last) throws InterruptedException {
		AlertDialog[] d = new AlertDialog[1];
		// The latest alert counts only when it differs from last and is showing, so an alert still
		// open from a previous step is never taken as the new one.
		assertTrue("alert", idleUntil(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != last && d[0] != null && d[0].isShowing()));
		return d[0];
	}

	/** Presses the alert's button (a list item, for a menu: the one with the label), then waits for the next alert. */
	public static AlertDialog answer(AlertDialog alert, int buttonOrLabel) throws InterruptedException {
		// Negative values are AlertDialog button constants, and others are string resources
		// matched against the menu's item labels.
		if (buttonOrLabel < 0) alert.getButton(buttonOrLabel).performClick();
		else shadowOf(alert).clickOnItem(Arrays.asList(shadowOf(alert).getItems()).indexOf(RuntimeEnvironment.getApplication().getString(buttonOrLabel)));
		return dialog(alert);
	}

	public static String message(AlertDialog alert) { return shadowOf(alert).getMessage().toString(); }

	/** The drawing screen with a pen stroke, its share menu open. */
	private static AlertDialog shareMenu(DrawCanvasView view, AlertDialog last) throws InterruptedException {
		// Only the first opening draws, so later menus reuse the same stroke; the undo button
		// turning enabled shows it was stacked.
		if (last == null) {
			long t = SystemClock.uptimeMillis();
			float x = view.getWidth() / 2f - 50, y = view.getHeight() / 2f;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 3 * i, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + 100, y + 30, 0));
			assertTrue("stroke stacked", idleUntil(() -> view.findViewById(R.id.undo_btn).isEnabled()));
		}
		DrawingTest.press(view, R.id.share_btn);
		return dialog(last);
	}

	@Test
	public void savesTheCanvasToTheGalleryOnWhiteAndOnTransparent() throws Exception {
		// AutoSaveMin 0 is the auto-save choice checked through autoSaveTime at the end.
		jp.co.telteno.kakooyo.lib.Preferences.putInt(RuntimeEnvironment.getApplication(), "AutoSaveMin", 0);
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		// Without the storage permission the save is refused with an alert and nothing is written.
		AlertDialog alert = answer(shareMenu(view, null), R.string.label_save_to_gallery_white);
		assertEquals(view.getResources().getString(R.string.alert_body_not_storage_permission), message(alert));
		File folder = new File(Environment.getExternalStorageDirectory(), "kakooyo");
		// The folder may not exist yet, in which case list returns null.
		assertTrue(folder.list() == null || folder.list().length == 0);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] layer = DrawingTest.pixels(view.sheets.getActiveSheet().getCurrentLayer());
		// The white save and the transparent save are checked in turn against the same layer
		// snapshot.
		for (int item : new int[] { R.string.label_save_to_gallery_white, R.string.label_save_to_gallery_trans }) {
			alert = answer(shareMenu(view, alert), item);
			assertEquals(view.getResources().getString(R.string.alert_body_save_gallery), message(alert));
			// The file is handed to the media scanner, which puts it in the media store.
			File png = folder.listFiles()[0];
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));
			byte[] bytes = Files.readAllBytes(png.toPath());
			Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			int[] got = new int[layer.length];
			picture.getPixels(got, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
			// Each channel within 2 of the layer's pixel (laid over white for the white background).
			boolean white = item == R.string.label_save_to_gallery_white;
			for (int i = 0; i < layer.length; i++) {
				int a = layer[i] >>> 24;
				for (int shift = 0; shift < 32; shift += 8) {
					// On white, alpha is 255 and each channel is c*a/255 + (255-a); for c = 0 and
					// a = 128 that gives (0 + 255*127)/255 = 127. On transparent, alpha and
					// channels are kept as they are.
					int want = shift == 24 ? (white ? 255 : a) : white ? ((layer[i] >> shift & 0xff) * a + 255 * (255 - a)) / 255 : layer[i] >> shift & 0xff;
					// Fully transparent pixels of the transparent save have no defined colour, so
					// only their alpha is checked.
					assertTrue("pixel " + i, a == 0 && !white && shift < 24 || Math.abs((got[i] >>> shift & 0xff) - want) <= 2);
				}
			}
			assertTrue(png.delete());
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Auto-save chosen off: the save leaves its timer unset, so no auto-save follows.
		java.lang.reflect.Field autoSaveTime = DrawCanvasView.class.getDeclaredField("autoSaveTime");
		autoSaveTime.setAccessible(true);
		assertEquals(0, autoSaveTime.getLong(view));
	}

	@Test
	public void sharesThroughTheSystemChooser() throws Exception {
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		// With no app that takes a picture, the share ends quietly.
		AlertDialog menu = shareMenu(view, null);
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(view.getResources().getString(R.string.label_share)));
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
		// With no app matching the send intent, no activity is started at all.
		assertNull(shadowOf(view.getActivity()).getNextStartedActivity());

		// Two apps take pictures: the chooser lists both.
		for (String app : new String[] { "com.example.mail", "com.example.viewer" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Send";
			info.nonLocalizedLabel = app;
			// Both apps are registered for ACTION_SEND with type image/png, so both resolve.
			shadowOf(view.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), info);
		}
		menu = shareMenu(view, menu);
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(view.getResources().getString(R.string.label_share)));
		Intent[] started = new Intent[1];
		assertTrue(idleUntil(() -> (started[0] = shadowOf(view.getActivity()).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		// The chooser's main intent goes to the second app, and the first app is the one initial
		// intent, so both are offered.
		assertEquals(1, started[0].getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.viewer", send.getPackage());
		assertEquals("t", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("jp.co.telteno.kakooyo.fileprovider", uri.getAuthority());
		// The URI's path is resolved under the activity's storagePath, and the file there must be
		// non-empty.
		assertTrue(new File(view.getActivity().storagePath, uri.getPath()).length() > 0);
	}
}
