/*
 * Drives the Online page's share menu against the StandIn rule's server, which holds both the
 * canvases and the accounts. Two ended canvases are seeded for a user who exists only on the
 * server, and a second user is signed into the app through signIn. Each case then finds a canvas
 * card by its title with shareButtonOf, walks the menu, the confirmation and the compose screen,
 * and checks the alert that answers the send.
 */
package jp.co.telteno.kakooyo.export;

import static jp.co.telteno.kakooyo.export.GalleryShareTest.*;
import static jp.co.telteno.kakooyo.extra.SettingsTest.idle;
import static jp.co.telteno.kakooyo.start.StartProgram.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.extra.SettingsTest;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.start.StandIn;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import standin.ServerState;
import standin.StandInServer;

/** A past online canvas tweeted as a GIF from the Online page's share menu: each answer of the server's reaches its alert. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GifTweetTest {
	@Rule public final StandIn standIn = new StandIn();

	/** Signs in as the sign-in page's bridge call does: the stand-in's account for the name handed to the main view. */
	public static ServerState.User signIn(StandInServer server, MainActivity main, String name) throws InterruptedException {
		// The server account is made first so that the six values passed to onLoginSucceeded,
		// token included, are ones the server recognises.
		ServerState.User user = server.state.signIn(name);
		PropertyBag answer = new PropertyBag();
		String[] keys = { "tw_id", "tw_name", "tw_screen_name", "tw_access_token", "tw_access_secret_token", "tw_profile_image_url" };
		String[] values = { user.twitterId, user.name, user.screenName, user.token, user.secret, user.iconUrl };
		for (int i = 0; i < keys.length; i++) answer.putString(keys[i], values[i]);
		idle(main);
		((MainView) main.findViewById(R.id.main_view)).onLoginSucceeded(answer, null);
		// Requires the account manager to report a login, so a failed sign-in fails here rather
		// than later in the caller.
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && popupsIdle(main) && main.viewRef.get().getBaseManager().accountManager.isLoggedIn()));
		return user;
	}

	/**
	 * Finds the first TextView whose text equals title, then climbs its ancestors until one
	 * contains a share_btn, so the button returned is the one on that title's own card; returns
	 * null when no text matches.
	 */
	private static View shareButtonOf(View v, String title) {
		if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
			while (v.findViewById(R.id.share_btn) == null) v = (View) v.getParent();
			return v.findViewById(R.id.share_btn);
		}
		View found = null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found = shareButtonOf(((ViewGroup) v).getChildAt(i), title);
		return found;
	}

	@Test
	public void eachAnswerToAGifTweetReachesItsAlert() throws Exception {
		ServerState.User bob = standIn.server.state.signIn("bob");
		for (String title : new String[] { "drawn", "blank" }) {
			ServerState.Canvas canvas = standIn.server.state.newCanvas();
			canvas.title = title;
			canvas.ownerId = bob.twitterId;
			// Traced: createdAt drops by 7200000 and endsAt is set 1800000 after that, which puts
			// endsAt 5400000 before the original creation value, so each canvas has already ended.
			canvas.createdAt -= 7200000;
			canvas.endsAt = canvas.createdAt + 1800000;
			// Only "drawn" gets a stroke; "blank" has none, which is the case answered with
			// alert_body_tweet_uncreated.
			if (title.equals("drawn")) canvas.strokes.add(new byte[] { 1 });
		}
		MainActivity main = SettingsTest.extraPage();
		tap(main.findViewById(R.id.main_footer_online));
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, R.id.main_page_online)));
		ServerState.User alice = signIn(standIn.server, main, "alice");

		// Posted; the GIF not made yet (no strokes); and, last, the server no longer knows the app's token.
		Object[][] cases = { { "drawn", R.string.alert_body_tweet_done }, { "blank", R.string.alert_body_tweet_uncreated }, { "drawn", R.string.alert_body_tweet_fail } };
		AlertDialog alert = null;
		for (Object[] tweet : cases) {
			// This is an identity test on the row itself, so only the third case drops alice's
			// token, and it does so before its own share click.
			if (tweet == cases[2]) standIn.server.state.usersByToken.remove(alice.token);
			shareButtonOf(main.getWindow().getDecorView(), (String) tweet[0]).performClick();
			alert = answer(dialog(alert), R.string.label_gif_tweet);
			assertEquals(main.getString(R.string.alert_body_gif_tweet), message(alert));
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.send_btn)));
			String text = ((TextView) main.findViewById(R.id.body_edit_phone)).getText().toString();
			// The compose text must begin with the title, the owner's name and the server's /d/
			// address, for example "drawn by bob " followed by url("/d/").
			assertTrue(text, text.startsWith(tweet[0] + " by bob " + standIn.server.state.url("/d/")));
			main.findViewById(R.id.send_btn).performClick();
			alert = dialog(alert);
			assertEquals(main.getString((Integer) tweet[1]), message(alert));
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(main);
		}
	}
}
