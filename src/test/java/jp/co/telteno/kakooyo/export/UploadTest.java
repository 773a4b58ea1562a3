/*
 * Runs one local canvas through three upload routes, reusing one server state throughout. The
 * canvas comes from a CanvasActivity started by MainView.onCreate; after one stroke it is closed,
 * which starts a new MainActivity that every later step uses. WebView pages are driven by kick,
 * which acts as the page's script: it takes a payload either from a server answer read with fetch
 * or from the loaded page's own markup, and calls the app's JSKicker bridge directly. Each section
 * ends by dismissing its last alert before the next one starts.
 */
package jp.co.telteno.kakooyo.export;

import static jp.co.telteno.kakooyo.export.GalleryShareTest.*;
import static jp.co.telteno.kakooyo.extra.SettingsTest.*;
import static jp.co.telteno.kakooyo.start.StartProgram.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.co.telteno.kakooyo.*;
import jp.co.telteno.kakooyo.canvas.DrawingTest;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.extra.SettingsTest;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageTinami;
import jp.co.telteno.kakooyo.main.extra.gallery.MainPageExtraPageGallery;
import jp.co.telteno.kakooyo.main.extra.setting.MainPageExtraPageSetting;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.start.StandIn;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/** A local canvas drawn, closed and sent from the main screen: CLIP (signed in through its page), Creatubbles, Tinami's gallery. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	@Rule public final StandIn standIn = new StandIn();

	/** What a page's script does: a form posted (null: a plain GET) to the stand-in, its answer read. */
	private static String fetch(String url, String form) throws Exception {
		// With form set, setDoOutput and writing the body make HttpURLConnection send a POST; with
		// form null it stays a GET.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The page the WebView loaded calling JSKicker.runNativeFunc(func, json), as its script does; json null: the page's own button for func. */
	private static String kick(WebView web, String func, String json) throws Exception {
		// The shadow records the last URL the app asked the WebView to load, and that URL is
		// fetched from the server directly.
		String url = shadowOf(web).getLastLoadedUrl();
		if (json == null) {
			// The markup is HTML-escaped, so &quot; and &#39; are turned back into quotes before
			// matching kick('func', {...}). The lazy group ends at the first "})", and because .
			// does not match line breaks, the object must sit on one line.
			Matcher m = Pattern.compile("kick\\('" + func + "', (\\{.*?\\})\\)").matcher(fetch(url, null).replace("&quot;", "\"").replace("&#39;", "'"));
			assertTrue(func, m.find());
			json = m.group(1);
		}
		// Reports the page as started to the app's WebViewClient before the bridge call, in the
		// order a real load would give.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		Object bridge = shadowOf(web).getJavascriptInterface("JSKicker");
		// The bridge is reached by reflection on its runtime class; runNativeFunc receives the
		// name and the JSON text as strings.
		bridge.getClass().getMethod("runNativeFunc", String.class, String.class).invoke(bridge, func, json);
		// The payload is returned so it can be sent again; the tinami loop below reuses it as its
		// token.
		return json;
	}

	@Test
	public void aLocalCanvasGoesToClipCreatubblesAndTinami() throws Exception {
		// A later start, a new local canvas with a pen stroke, closed: the main screen it hands back to.
		for (String key : new String[] {"ConsentAgreement", "GuideHowTo", "CheckPermission"}) Preferences.putBoolean(RuntimeEnvironment.getApplication(), key, true);
		MainActivity first = startMain();
		((MainView) first.findViewById(R.id.main_view)).onCreate("t", CanvasInfo.CanvasType.LineStamp);
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda keep the intent it finds; onCreate starts the canvas
		// screen as a new activity.
		assertTrue(idleUntil(() -> (next[0] = shadowOf(first).getNextStartedActivity()) != null));
		CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, next[0]).setup().get();
		DrawCanvasView view = (DrawCanvasView) canvas.findViewById(R.id.canvas_view);
		assertTrue(idleUntil(() -> view.findViewById(R.id.panel_ctrl).isShown() && !view.hasPendingWork()));
		long t = SystemClock.uptimeMillis();
		// A single drag from (100, 200) to (160, 230); the undo button becoming enabled shows that
		// the stroke was recorded.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 160, 230, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 160, 230, 0));
		assertTrue(idleUntil(() -> view.findViewById(R.id.undo_btn).isEnabled()));
		DrawingTest.press(view, R.id.return_btn);
		// Confirming the close makes the canvas screen start a MainActivity, which is built from
		// that intent.
		dialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> (next[0] = shadowOf(canvas).getNextStartedActivity()) != null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		idle(main);
		if (shown(main, R.id.info_web)) main.findViewById(R.id.close_btn).performClick();
		idle(main);
		tap(main.findViewById(R.id.main_footer_local));
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.clip_btn)));

		// CLIP: a stored ticket the server does not know is dropped and the sign-in page opens;
		// its answer for an empty name fails the sign-in, for a name it gives a ticket.
		Preferences.putString(main, "ClipTicket", "stale");
		main.findViewById(R.id.clip_btn).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.login_web)));
		// Traced: the stored "stale" ticket is unknown to the server, so clicking clip_btn removes
		// it and opens login_web instead of uploading.
		assertNull(Preferences.getString(main, "ClipTicket"));
		// The payload is the server's answer to a posted /login/clip form; with an empty name the
		// app reports label_login_fail.
		kick(main.findViewById(R.id.login_web), "ticket", fetch(standIn.server.state.url("/login/clip"), "name="));
		AlertDialog alert = dialog(null);
		assertEquals(main.getString(R.string.label_login_fail), message(alert));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		kick(main.findViewById(R.id.login_web), "ticket", fetch(standIn.server.state.url("/login/clip"), "name=carol"));
		alert = dialog(alert);
		assertEquals(main.getString(R.string.alert_body_upload_to_clip_canvas), message(alert));
		alert = answer(alert, AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.success_body_upload_to_clip_canvas), message(alert));
		// Each upload is kept as JSON; it must carry the signed-in name, the title given to
		// onCreate and the first layer's file.
		JSONObject upload = standIn.server.state.clipUploads.get(0);
		assertEquals("carol", upload.getString("user"));
		assertEquals("t", upload.getJSONObject("canvas").getString("title"));
		assertEquals("layer01.png", upload.getJSONArray("layers").getJSONObject(0).getString("file"));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Creatubbles, from the canvas's share menu: uploaded, then its page confirms.
		idle(main);
		main.findViewById(R.id.share_btn).performClick();
		alert = answer(dialog(alert), R.string.label_upload_creatubbles);
		assertEquals(main.getString(R.string.alert_body_confirm_upload_creatubbles), message(alert));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.auth_web)));
		// After the share, the server's map holds a single entry: a hash the server made, mapped
		// to the title. The auth page must then be loaded with that same hash.
		String hash = standIn.server.state.creatubbles.keySet().iterator().next();
		assertEquals("t", standIn.server.state.creatubbles.get(hash));
		assertEquals(standIn.server.state.url("/creatubbles/auth?hash=" + hash), shadowOf((WebView) main.findViewById(R.id.auth_web)).getLastLoadedUrl());
		kick(main.findViewById(R.id.auth_web), "creatubbles", null);
		alert = dialog(alert);
		assertEquals(main.getString(R.string.alert_body_success_upload_creatubbles), message(alert));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Tinami: its page hands the gallery a token; the picked canvas is posted as a JPEG, the
		// gallery closes. A second post with the spent token fails and the gallery stays.
		idle(main);
		tap(main.findViewById(R.id.main_footer_extra));
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.main_page_extra)));
		((ViewGroup) main.findViewById(R.id.cell_pane)).getChildAt(0).performClick();
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.tinami_web)));
		WebView tinami = main.findViewById(R.id.tinami_web);
		// Because token starts as null, the first kick reads the payload from the page; the JSON
		// it returns is then sent back unchanged for the second post.
		String token = null;
		for (int post = 0; post < 2; post++) {
			token = kick(tinami, "upload", token);
			assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.choice_btn)));
			main.findViewById(R.id.choice_btn).performClick();
			// Only the second post raises an alert, and only that alert is assigned, so the
			// message check after the loop reads the failure alert.
			if (post == 0) idle(main);
			else alert = dialog(alert);
			// There is still one stored image after the second post, because the spent token adds
			// nothing on the server.
			assertEquals(1, standIn.server.state.uploadedImages.size());
			assertEquals(post == 1, shown(main, R.id.choice_btn));
		}
		assertEquals(main.getString(R.string.err_body_upload_canvas), message(alert));
		byte[] jpeg = standIn.server.state.uploadedImages.get(0);
		Bitmap posted = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals("370x320", posted.getWidth() + "x" + posted.getHeight());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(main);
		// The gallery is still open after the failed second post, so it is closed here.
		find(main, MainPageExtraPageGallery.class).findViewById(R.id.close_btn).performClick();
		idle(main);
		// The page's button for a posted picture opens it outside the app.
		kick(tinami, "openurl", null);
		// The openurl kick starts an outside VIEW activity for the server's first image address.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(standIn.server.state.url("/tinami/image/1.jpg"), open.getDataString());

		// CLIP sign-out from Settings forgets the ticket.
		find(main, MainPageExtraPageTinami.class).findViewById(R.id.close_btn).performClick();
		idle(main);
		main.findViewById(R.id.setting_btn).performClick();
		// Row 4 signs out and removes the stored ticket; once no ticket is stored, the row is
		// disabled.
		SettingsTest.row(main, MainPageExtraPageSetting.class, 4).performClick();
		alert = answer(dialog(alert), AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.label_done_logout), message(alert));
		assertFalse(Preferences.contains(main, "ClipTicket"));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(SettingsTest.row(main, MainPageExtraPageSetting.class, 4).isEnabled());
	}
}
