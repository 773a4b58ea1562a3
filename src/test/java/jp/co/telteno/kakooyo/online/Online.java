package jp.co.telteno.kakooyo.online;

import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.shown;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telteno.kakooyo.CanvasActivity;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.main.online.MainPageOnlineGridCell;
import jp.co.telteno.kakooyo.popup.InputBoxPopup;
import jp.co.telteno.kakooyo.popup.OnlineCanvasNewPopup;
import jp.co.telteno.kakooyo.popup.PopupCtrl;
import jp.co.telteno.kakooyo.popup.TwLoginPopup;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ItemStore;
import jp.co.telteno.kakooyo.service.SocketError;
import jp.co.telteno.kakooyo.service.SocketMessage;
import jp.co.telteno.kakooyo.start.StartProgram;
import standin.ServerState;
import standin.StandInServer;

/** Steps the online job tests share: a signed-in start, the online list and popups, alerts, a finger stroke and another player on the socket. */
public class Online {
	/** A later start to the main screen, the news closed, then the login bar's popup signed in as its page script does. */
	public static MainActivity signedInMain(StandInServer server, String screenName) throws InterruptedException {
		for (String key : new String[] {"ConsentAgreement", "GuideHowTo", "CheckPermission"}) Preferences.putBoolean(RuntimeEnvironment.getApplication(), key, true);
		MainActivity main = StartProgram.startMain();
		assertTrue("news", idleUntil(() -> shown(main, R.id.info_web) && idle(main.viewRef.get())));
		press(main.viewRef.get(), main.findViewById(R.id.close_btn));
		assertTrue(idleUntil(() -> idle(main.viewRef.get()) && !shown(main, R.id.pp_ctrl)));
		press(main.viewRef.get(), main.findViewById(R.id.login_bar));
		assertTrue(idleUntil(() -> idle(main.viewRef.get()) && find(main.getWindow().getDecorView(), TwLoginPopup.class) != null));
		TwLoginPopup login = find(main.getWindow().getDecorView(), TwLoginPopup.class);
		WebView web = login.findViewById(R.id.login_web);
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		ServerState.User user = server.state.signIn(screenName);
		login.new JsBridge().runNativeFunc("accountinfo", String.format("{\"result\":\"1\",\"tw_id\":\"%s\",\"tw_name\":\"%s\",\"tw_screen_name\":\"%s\","
				+ "\"tw_access_token\":\"%s\",\"tw_access_secret_token\":\"%s\",\"tw_profile_image_url\":\"%s\"}",
				user.twitterId, user.name, user.screenName, user.token, user.secret, user.iconUrl));
		assertTrue("signed in", idleUntil(() -> shown(main, R.id.tw_bar) && idle(main.viewRef.get())));
		return main;
	}

	/** The view takes input: no popup moving, no work pending. */
	public static boolean idle(ViewBase view) {
		return !((PopupCtrl) view.getActivity().findViewById(R.id.pp_ctrl)).hasPendingTasks() && !view.hasPendingWork();
	}

	/** A press on one of the view's buttons once it takes input (its handlers ignore presses while it is busy). */
	public static void press(ViewBase view, View button) throws InterruptedException {
		assertTrue(idleUntil(() -> idle(view)));
		assertTrue(button.performClick());
	}

	public static <T> T find(View v, Class<T> c) {
		return find(v, c, null);
	}

	/** The first shown view of that class holding that text (any, when text is null). */
	public static <T> T find(View v, Class<T> c, String text) {
		ArrayList<View> found = new ArrayList<View>();
		if (c.isInstance(v) && v.isShown() && text != null) v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		if (c.isInstance(v) && v.isShown() && (text == null || !found.isEmpty())) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c, text);
			if (t != null) return t;
		}
		return null;
	}

	/** Waits for the view to settle; an alert shown meanwhile is answered with its positive button and its message returned. */
	public static String settle(ViewBase view) throws InterruptedException {
		idleUntil(() -> alert() != null || idle(view));
		AlertDialog dialog = alert();
		if (dialog == null) return null;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> idle(view)));
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private static AlertDialog alert() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The input box a button opens, filled in and sent; the alert that follows, if any. */
	public static String input(ViewBase view, View button, String text) throws InterruptedException {
		press(view, button);
		assertTrue(idleUntil(() -> idle(view) && find(view.getRootView(), InputBoxPopup.class) != null));
		View box = find(view.getRootView(), InputBoxPopup.class);
		((EditText) box.findViewById(R.id.body_edit_phone)).setText(text);
		press(view, box.findViewById(R.id.send_btn));
		return settle(view);
	}

	/** A canvas on the stand-in, live for 30 minutes, its owner a player. */
	public static ServerState.Canvas liveCanvas(StandInServer server, String title, ServerState.User owner) {
		ServerState.Canvas canvas = server.state.newCanvas();
		canvas.title = title;
		canvas.ownerId = owner.twitterId;
		canvas.pmax = 2;
		canvas.wmax = 20;
		canvas.timeLimitMin = 30;
		canvas.endsAt = canvas.createdAt + 1800000L;
		canvas.joined.add(owner.twitterId);
		return canvas;
	}

	/** The online page's new-canvas popup filled in (options: tweet and mutual followers only) and started; the alerts of the tags added are answered and returned in order. */
	public static String[] createCanvas(MainActivity main, String title, int joinId, boolean options, String... tags) throws InterruptedException {
		ViewBase mainView = main.viewRef.get();
		press(mainView, main.findViewById(R.id.new_btn));
		assertTrue(idleUntil(() -> idle(mainView) && find(main.getWindow().getDecorView(), OnlineCanvasNewPopup.class) != null));
		View popup = find(main.getWindow().getDecorView(), OnlineCanvasNewPopup.class);
		((EditText) popup.findViewById(R.id.title_edit)).setText(title);
		popup.findViewById(joinId).performClick();
		String[] alerts = new String[tags.length];
		for (int i = 0; i < tags.length; i++) {
			((EditText) popup.findViewById(R.id.name_edit)).setText(tags[i]);
			press(mainView, popup.findViewById(R.id.add_btn));
			alerts[i] = settle(mainView);
		}
		((CheckBox) popup.findViewById(R.id.tweet_cb)).setChecked(options);
		((CheckBox) popup.findViewById(R.id.mutual_follow_cb)).setChecked(options);
		press(mainView, popup.findViewById(R.id.start_btn));
		return alerts;
	}

	/** The online list loaded, a button of the first canvas pressed, and the canvas screen it starts. */
	public static CanvasView openFromList(MainActivity main, int buttonId) throws InterruptedException {
		ViewBase mainView = main.viewRef.get();
		if (main.findViewById(R.id.reason_btn).isShown()) press(mainView, main.findViewById(R.id.reason_btn));
		assertTrue(idleUntil(() -> idle(mainView) && find(main.getWindow().getDecorView(), MainPageOnlineGridCell.class) != null));
		press(mainView, find(main.getWindow().getDecorView(), MainPageOnlineGridCell.class).findViewById(buttonId));
		settle(mainView);
		return launch(main);
	}

	/** The canvas screen the main screen starts next, launched with its Intent until its launch has finished. */
	public static CanvasView launch(MainActivity main) throws InterruptedException {
		Intent[] next = new Intent[1];
		assertTrue("canvas started", idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
		CanvasView view = (CanvasView) Robolectric.buildActivity(CanvasActivity.class, next[0]).setup().get().findViewById(R.id.canvas_view);
		assertTrue("launch finished", idleUntil(() -> view.findViewById(R.id.panel_ctrl).isShown() && idle(view)));
		return view;
	}

	/**
	 * A live canvas just joined to draw tells the time left in a popup over the canvas: closed. OK is pressed again
	 * while the popup stays and the view is idle, as a user would: the watcher count's first refresh, posted by the
	 * view's own thread, can start between the idle check and the press, and the press is then dropped.
	 */
	public static CanvasView closeTimeNotice(CanvasView view) throws InterruptedException {
		assertTrue(idleUntil(() -> shown(view.getActivity(), R.id.ok_btn) && idle(view)));
		assertTrue(idleUntil(() -> {
			if (shown(view.getActivity(), R.id.ok_btn) && idle(view)) view.getActivity().findViewById(R.id.ok_btn).performClick();
			return !shown(view.getActivity(), R.id.ok_btn) && idle(view);
		}));
		return view;
	}

	/** A finger's stroke across the middle of the view, once it has taken input for a second on end (it drops touches while busy). */
	public static void stroke(ViewBase view) throws InterruptedException {
		long[] since = {0};
		assertTrue(idleUntil(() -> {
			if (!idle(view)) since[0] = 0;
			else if (since[0] == 0) since[0] = System.nanoTime();
			return since[0] != 0 && System.nanoTime() - since[0] > 1000000000L;
		}));
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f - 50, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 3 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + 100, y + 30, 0));
	}

	/** Another player on the canvas socket, through the app's socket client, its frames laid out as CanvasClient and ReceiverJob lay them out. */
	public static class Peer implements ApiListener {
		private final BlockingQueue<byte[]> in = new LinkedBlockingQueue<byte[]>();
		private final CountDownLatch opened = new CountDownLatch(1);
		private final ItemStore socket;

		public Peer(StandInServer server) throws Exception {
			socket = new ItemStore(new URI("wss://" + server.state.wsHost + "/canvas/ws"));
			socket.setListener(this);
			socket.connect();
			assertTrue(opened.await(10, TimeUnit.SECONDS));
		}

		@Override public void onSocketOpen() { opened.countDown(); }
		@Override public void onSocketClosed(int code) {}
		@Override public void onSocketError(SocketError error) {}
		@Override public void onSocketMessage(SocketMessage message) { in.add(message.getData()); }
		@Override public boolean isNetworkAvailable() { return true; }
		@Override public boolean isQueueBusy() { return false; }

		public void close() { socket.close(); }

		/** A request: its func, then tag and value pairs (an Integer as an int, a String as UTF-8, bytes as they are), then the end tag. */
		public void send(int func, Object... fields) {
			ByteBuffer frame = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {1, (byte) func, 1, 0});
			for (int i = 0; i < fields.length; i += 2) {
				Object value = fields[i + 1];
				byte[] bytes = value instanceof Integer ? ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) value).array()
						: value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
				frame.put(((String) fields[i]).getBytes(StandardCharsets.US_ASCII)).putInt(bytes.length).put(bytes);
			}
			frame.put("echk".getBytes(StandardCharsets.US_ASCII)).putInt(0);
			byte[] data = new byte[frame.position()];
			frame.rewind().get(data);
			socket.send((byte) 0x2, true, data);
		}

		/** The next frame of that func, its fields by tag; "status" holds its status byte. */
		public Map<String, byte[]> next(int func) throws InterruptedException {
			while (true) {
				byte[] frame = in.poll(10, TimeUnit.SECONDS);
				assertNotNull("no frame with func " + func, frame);
				if (frame[1] != func) continue;
				Map<String, byte[]> fields = new HashMap<String, byte[]>();
				fields.put("status", new byte[] {frame[3]});
				ByteBuffer read = ByteBuffer.wrap(frame, 4, frame.length - 4).order(ByteOrder.LITTLE_ENDIAN);
				while (read.remaining() >= 8) {
					byte[] tag = new byte[4];
					read.get(tag);
					byte[] value = new byte[read.getInt()];
					read.get(value);
					fields.put(new String(tag, StandardCharsets.US_ASCII), value);
				}
				return fields;
			}
		}
	}
}
