package jp.co.telteno.kakooyo.online;

import static jp.co.telteno.kakooyo.start.StartProgram.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.net.ssl.HttpsURLConnection;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.telteno.kakooyo.*;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.start.StandIn;
import standin.ServerState;

/** What the online job tests share: the stand-in, a later start, the sign-in page's part, waits, alerts, views and gestures. */
public abstract class OnlineSteps {
	@Rule public final StandIn standIn = new StandIn();
	protected ServerState state;

	@Before
	public void startServer() {
		state = standIn.server.state;
	}

	/** A user who has agreed already starts the app; the stand-in's news is closed. */
	static MainActivity start() throws Exception {
		for (String asked : new String[] { "ConsentAgreement", "GuideHowTo", "CheckPermission" }) Preferences.putBoolean(RuntimeEnvironment.getApplication(), asked, true);
		MainActivity main = startMain();
		main.findViewById(R.id.close_btn).performClick();
		settle(main);
		return main;
	}

	void signIn(MainActivity main, String name) throws Exception {
		signIn(main, name, null);
	}

	/**
	 * The user bar's log-in opens the sign-in popup, whose page (at pageUrl, or where the popup sent it) posts
	 * the name to the stand-in and hands its answer to the app's bridge, as the page's script does.
	 */
	void signIn(MainActivity main, String name, String pageUrl) throws Exception {
		tap(main.findViewById(R.id.login_bar));
		settle(main);
		WebView web = main.findViewById(R.id.login_web);
		shadowOf(web).getWebViewClient().onPageStarted(web, pageUrl != null ? pageUrl : shadowOf(web).getLastLoadedUrl(), null);
		HttpsURLConnection post = (HttpsURLConnection) new URL(state.url("/login/twitter")).openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("screen_name=" + name).getBytes(StandardCharsets.UTF_8));
		try (InputStream in = post.getInputStream()) {
			Object bridge = shadowOf(web).getJavascriptInterface("JSKicker");
			bridge.getClass().getMethod("runNativeFunc", String.class, String.class).invoke(bridge, "accountinfo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		settle(main);
	}

	/** Until the screen has been still (no popup moving, no pending work) for a while, or an alert waits for an answer. */
	static void settle(MainActivity main) throws Exception {
		int[] still = { 0 };
		idleUntil(() -> alerting() || (still[0] = popupsIdle(main) && !main.viewRef.get().hasPendingWork() ? still[0] + 1 : 0) > 12);
	}

	private static boolean alerting() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** The message of the alert showing now, after pressing its OK; null when none shows. */
	static String pressOk(MainActivity main) throws Exception {
		if (!alerting()) return null;
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = String.valueOf(shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(main);
		return message;
	}

	/** The popup on top. */
	static ViewGroup top(MainActivity main) {
		ViewGroup popups = main.findViewById(R.id.pp_ctrl);
		return (ViewGroup) popups.getChildAt(popups.getChildCount() - 1);
	}

	/** Presses the view with this id in the popup on top. */
	static void press(MainActivity main, int id) throws Exception {
		top(main).findViewById(id).performClick();
		settle(main);
	}

	/** The first shown view of a class under v. */
	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The text of each shown view with one of these ids under v, in order (its own or its first text view's). */
	static List<String> texts(View v, int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			if (v.getId() == id && v.isShown()) {
				texts.add(find(v, TextView.class).getText().toString());
				return texts;
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i), ids));
		return texts;
	}

	/** A finger put down at fraction fx of v's width and drawn dy pixels up or down. */
	static void drag(View v, float fx, float dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() * fx, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = v.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; dy != 0 && i <= 10; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}
}
