package jp.co.telteno.kakooyo.export;

import static jp.co.telteno.kakooyo.export.GalleryShareTest.dialog;
import static jp.co.telteno.kakooyo.export.GalleryShareTest.message;
import static jp.co.telteno.kakooyo.export.GalleryShareTest.pick;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.popupsIdle;
import static jp.co.telteno.kakooyo.start.StartProgram.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.extra.SettingsTest;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.start.StartProgram;
import standin.ServerState;
import standin.StandInServer;

/** A past online canvas tweeted as a GIF from the Online page's share menu: each answer of the server's reaches its alert. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GifTweetTest {
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(Integer.getInteger("standin.port"), System.getProperty("standin.keystore"));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Signs in as the sign-in page's bridge call does: the stand-in's account for the name handed to the main view. */
	public static ServerState.User signIn(StandInServer server, MainActivity main, String name) throws InterruptedException {
		ServerState.User user = server.state.signIn(name);
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && popupsIdle(main)));
		PropertyBag answer = new PropertyBag();
		answer.putString("tw_id", user.twitterId);
		answer.putString("tw_name", user.name);
		answer.putString("tw_screen_name", user.screenName);
		answer.putString("tw_access_token", user.token);
		answer.putString("tw_access_secret_token", user.secret);
		answer.putString("tw_profile_image_url", user.iconUrl);
		MainView view = (MainView) main.findViewById(R.id.main_view);
		view.onLoginSucceeded(answer, null);
		assertTrue(idleUntil(() -> !view.hasPendingWork() && popupsIdle(main) && view.getBaseManager().accountManager.isLoggedIn()));
		return user;
	}

	private static View shareButtonOf(View v, String title) {
		if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
			while (v.findViewById(R.id.share_btn) == null) v = (View) v.getParent();
			return v.findViewById(R.id.share_btn);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shareButtonOf(((ViewGroup) v).getChildAt(i), title);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void eachAnswerToAGifTweetReachesItsAlert() throws Exception {
		ServerState.User bob = server.state.signIn("bob");
		for (String title : new String[] { "drawn", "blank" }) {
			ServerState.Canvas canvas = server.state.newCanvas();
			canvas.title = title;
			canvas.ownerId = bob.twitterId;
			canvas.pmax = 3;
			canvas.wmax = 10;
			canvas.timeLimitMin = 30;
			canvas.createdAt -= 7200000;
			canvas.endsAt = canvas.createdAt + 1800000;
			if (title.equals("drawn")) canvas.strokes.add(new byte[] { 1 });
		}
		MainActivity main = SettingsTest.extraPage();
		StartProgram.tap(main.findViewById(R.id.main_footer_online));
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.main_page_online)));
		ServerState.User alice = signIn(server, main, "alice");

		String[][] cases = { { "drawn", "" + R.string.alert_body_tweet_done }, { "blank", "" + R.string.alert_body_tweet_uncreated },
				{ "drawn", "" + R.string.alert_body_tweet_fail } };
		AlertDialog alert = null;
		for (String[] tweet : cases) {
			// Last, the server has forgotten the app's token.
			if (tweet == cases[2]) server.state.usersByToken.remove(alice.token);
			shareButtonOf(main.getWindow().getDecorView(), tweet[0]).performClick();
			alert = pick(dialog(alert), R.string.label_gif_tweet);
			assertEquals(main.getString(R.string.alert_body_gif_tweet), message(alert));
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.send_btn)));
			TextView text = main.findViewById(R.id.body_edit_phone);
			assertTrue(text.getText().toString().startsWith(tweet[0] + " by bob " + server.state.url("/d/")));
			main.findViewById(R.id.send_btn).performClick();
			alert = dialog(alert);
			assertEquals(main.getString(Integer.parseInt(tweet[1])), message(alert));
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(idleUntil(() -> popupsIdle(main) && !main.viewRef.get().hasPendingWork()));
		}
	}
}
