package jp.co.telteno.kakooyo.export;

import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.DrawingTest;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import standin.StandInServer;

/** The drawing screen's share menu: the picture saved to the gallery, or handed to the system chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryShareTest {
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(Integer.getInteger("standin.port"), System.getProperty("standin.keystore"));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** The next alert the app shows after last. */
	public static AlertDialog dialog(AlertDialog last) throws InterruptedException {
		AlertDialog[] d = new AlertDialog[1];
		assertTrue("alert", idleUntil(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != last && d[0] != null && d[0].isShowing()));
		return d[0];
	}

	/** Presses the alert's button, then waits for the next alert. */
	public static AlertDialog answer(AlertDialog alert, int button) throws InterruptedException {
		alert.getButton(button).performClick();
		return dialog(alert);
	}

	/** Picks the menu item with the label, then waits for the next alert. */
	public static AlertDialog pick(AlertDialog menu, int label) throws InterruptedException {
		List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(items.indexOf(RuntimeEnvironment.getApplication().getString(label)));
		return dialog(menu);
	}

	public static String message(AlertDialog alert) {
		return shadowOf(alert).getMessage().toString();
	}

	public static Bitmap decode(File file) throws java.io.IOException {
		byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static DrawCanvasView drawnCanvas() throws InterruptedException {
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f - 50, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 3 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + 100, y + 30, 0));
		assertTrue("stroke stacked", idleUntil(() -> view.findViewById(R.id.undo_btn).isEnabled()));
		return view;
	}

	private static AlertDialog shareMenu(DrawCanvasView view, AlertDialog last) throws InterruptedException {
		DrawingTest.press(view, R.id.share_btn);
		return dialog(last);
	}

	/** Each channel of the picture within 2 of the layer's pixel, laid over white when opaque. */
	private static void assertPicture(int[] layer, Bitmap picture, boolean opaque) {
		int[] got = new int[layer.length];
		picture.getPixels(got, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
		for (int i = 0; i < layer.length; i++) {
			int a = layer[i] >>> 24, want = layer[i];
			if (opaque) {
				want = 0xff000000;
				for (int shift = 0; shift < 24; shift += 8) want |= (((layer[i] >> shift & 0xff) * a + 255 * (255 - a)) / 255) << shift;
			}
			for (int shift = 0; shift < 32; shift += 8) {
				if (!opaque && a == 0 && shift < 24) continue;
				assertTrue("pixel " + i + ": " + Integer.toHexString(got[i]) + " for " + Integer.toHexString(want), Math.abs((got[i] >>> shift & 0xff) - (want >>> shift & 0xff)) <= 2);
			}
		}
	}

	@Test
	public void savesTheCanvasToTheGalleryOnWhiteAndOnTransparent() throws Exception {
		DrawCanvasView view = drawnCanvas();
		Layer layer = view.sheets.getActiveSheet().getCurrentLayer();
		int[] drawn = DrawingTest.pixels(layer);
		// Without the storage permission the save is refused with an alert and nothing is written.
		AlertDialog alert = pick(shareMenu(view, null), R.string.label_save_to_gallery_white);
		assertEquals(view.getResources().getString(R.string.alert_body_not_storage_permission), message(alert));
		File folder = new File(Environment.getExternalStorageDirectory(), "kakooyo");
		assertTrue(folder.list() == null || folder.list().length == 0);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] items = { R.string.label_save_to_gallery_white, R.string.label_save_to_gallery_trans };
		for (int i = 0; i < items.length; i++) {
			alert = pick(shareMenu(view, alert), items[i]);
			assertEquals(view.getResources().getString(R.string.alert_body_save_gallery), message(alert));
			// The file is handed to the media scanner, which puts it in the media store.
			assertEquals(1, folder.list().length);
			File png = folder.listFiles()[0];
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));
			Bitmap picture = decode(png);
			Bitmap surface = layer.surface.getBitmap();
			assertEquals(surface.getWidth() + "x" + surface.getHeight(), picture.getWidth() + "x" + picture.getHeight());
			assertPicture(drawn, picture, i == 0);
			assertTrue(png.delete());
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void sharesThroughTheSystemChooser() throws Exception {
		DrawCanvasView view = drawnCanvas();
		// With no app that takes a picture, the share ends quietly.
		AlertDialog menu = shareMenu(view, null);
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(view.getResources().getString(R.string.label_share)));
		assertTrue(idleUntil(() -> !view.hasPendingWork()));
		assertNull(shadowOf(view.getActivity()).getNextStartedActivity());

		// Two apps take pictures: the chooser lists both.
		for (String app : new String[] { "com.example.mail", "com.example.viewer" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Send";
			info.nonLocalizedLabel = app;
			shadowOf(view.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), info);
		}
		menu = shareMenu(view, menu);
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(view.getResources().getString(R.string.label_share)));
		Intent[] started = new Intent[1];
		assertTrue(idleUntil(() -> (started[0] = shadowOf(view.getActivity()).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.viewer", send.getPackage());
		assertEquals(1, started[0].getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		assertEquals("t", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("jp.co.telteno.kakooyo.fileprovider", uri.getAuthority());
		File png = new File(view.getActivity().storagePath, uri.getPath().replaceFirst("^/share/", "share/"));
		assertNotNull(decode(png));
	}
}
