/*
 * Exercises the Extra page against the StandIn rule's server: account deletion from Settings, the
 * return from a canvas opened from My page's profile popup, and the app info, help and link lists.
 * Each test starts from extraPage and reads pages through SettingsTest's find and row helpers;
 * signing in goes through GifTweetTest.signIn. Help rows are matched to their texts by resource
 * name through stringName, so each body must be the string named like its title plus _body.
 */
package jp.co.telteno.kakooyo.extra;

import static jp.co.telteno.kakooyo.export.GalleryShareTest.*;
import static jp.co.telteno.kakooyo.extra.SettingsTest.*;
import static jp.co.telteno.kakooyo.start.StartProgram.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;
import jp.co.telteno.kakooyo.CanvasActivity;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.export.GifTweetTest;
import jp.co.telteno.kakooyo.main.extra.*;
import jp.co.telteno.kakooyo.main.extra.appinfo.MainPageExtraPageAppInfo;
import jp.co.telteno.kakooyo.main.extra.setting.MainPageExtraPageSetting;
import jp.co.telteno.kakooyo.main.extra.setting.MainPageExtraPageSettingAccount;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPopup;
import jp.co.telteno.kakooyo.popup.userprof.UserProfViewPageListGridCell;
import jp.co.telteno.kakooyo.start.StandIn;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import standin.ServerState;

/** The Extra page: the account deleted; app info, help texts and outside links. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppInfoTest {
	@Rule public final StandIn standIn = new StandIn();

	@Test
	public void deletingTheAccountSignsTheUserOut() throws Exception {
		MainActivity main = extraPage();
		main.findViewById(R.id.setting_btn).performClick();
		// Signed out, the account row only asks to sign in.
		assertEquals(main.getString(R.string.label_please_login), ((TextView) row(main, MainPageExtraPageSetting.class, 2).findViewById(R.id.entry_desc)).getText().toString());
		assertFalse(row(main, MainPageExtraPageSetting.class, 2).isEnabled());
		// Settings is left before signing in and reopened afterwards, so the rows are built again
		// in the signed-in state.
		find(main, MainPageExtraPageSetting.class).findViewById(R.id.return_btn).performClick();
		ServerState.User alice = GifTweetTest.signIn(standIn.server, main, "alice");
		main.findViewById(R.id.setting_btn).performClick();
		row(main, MainPageExtraPageSetting.class, 2).performClick();
		// Answered no, nothing happens; yes, the stand-in drops the user and the app signs out.
		AlertDialog alert = null;
		// The delete confirmation is opened twice. The first is dismissed with No, and the next
		// pass requires the account page to still be there. The second is left open and answered
		// Yes after the loop.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && find(main, MainPageExtraPageSettingAccount.class) != null));
			find(main, MainPageExtraPageSettingAccount.class).findViewById(R.id.delete_btn).performClick();
			alert = dialog(alert);
			assertEquals(main.getString(R.string.alert_body_delete_account), message(alert));
			if (button == AlertDialog.BUTTON_NEGATIVE) alert.getButton(button).performClick();
		}
		alert = answer(alert, AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.label_delete_account_did), message(alert));
		// The server must have dropped the user by the time the done alert is shown.
		assertNull(standIn.server.state.userById(alice.twitterId));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After OK, the account page closes, the app is signed out, and both the My page button
		// and the account row become disabled.
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && find(main, MainPageExtraPageSettingAccount.class) == null));
		assertFalse(main.viewRef.get().getBaseManager().accountManager.isLoggedIn());
		assertTrue(idleUntil(() -> !main.findViewById(R.id.my_page_btn).isEnabled()));
		assertFalse(row(main, MainPageExtraPageSetting.class, 2).isEnabled());
	}

	@Test
	public void aCanvasOpenedOnTheExtraRootComesBackToIt() throws Exception {
		// Signed out in a canvas opened from My page's profile, the main screen comes back on the
		// Extra root under the profile; a canvas opened from there comes back to it too.
		MainActivity main = extraPage();
		// Creates a server canvas owned by the signed-in user, so that My page's list has a cell
		// for it.
		standIn.server.state.newCanvas().ownerId = GifTweetTest.signIn(standIn.server, main, "alice").twitterId;
		main.findViewById(R.id.my_page_btn).performClick();
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && find(main, UserProfViewPageListGridCell.class) != null));
		find(main, UserProfViewPageListGridCell.class).findViewById(R.id.tw_icon).performClick();
		// One-element arrays let the lambdas see the current activity and intent, both of which
		// change on each pass.
		MainActivity[] at = { main };
		Intent[] next = new Intent[1];
		// The first pass signs out inside the canvas and the second just returns. The second pass
		// runs on the MainActivity built by the first, so the profile popup must have come back on
		// it.
		for (boolean signOut : new boolean[] { true, false }) {
			assertTrue("profile", idleUntil(() -> !at[0].viewRef.get().hasPendingWork() && popupsIdle(at[0]) && find(at[0], UserProfPopup.class) != null && find(at[0], UserProfPopup.class).findViewById(R.id.past_play_btn) != null));
			find(at[0], UserProfPopup.class).findViewById(R.id.past_play_btn).performClick();
			assertTrue(idleUntil(() -> (next[0] = shadowOf(at[0]).getNextStartedActivity()) != null));
			CanvasActivity play = Robolectric.buildActivity(CanvasActivity.class, next[0]).setup().get();
			assertTrue(idleUntil(() -> shown(play, R.id.return_btn) && !play.viewRef.get().hasPendingWork()));
			if (signOut) {
				play.findViewById(R.id.online_tw_pane).performClick();
				assertTrue(idleUntil(() -> shown(play, R.id.logout_btn) && !play.viewRef.get().hasPendingWork()));
				play.findViewById(R.id.logout_btn).performClick();
				dialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else play.findViewById(R.id.return_btn).performClick();
			assertTrue(idleUntil(() -> (next[0] = shadowOf(play).getNextStartedActivity()) != null));
			at[0] = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
			assertTrue("main screen back", idleUntil(() -> !at[0].viewRef.get().hasPendingWork() && popupsIdle(at[0]) && find(at[0], UserProfPopup.class) != null));
			// A null getPageTop means the Extra page is at its root, with the profile popup over
			// it.
			assertNull(((MainPageExtra) at[0].findViewById(R.id.main_page_extra)).getPageTop());
		}
	}

	@Test
	public void appInfoHelpTextsAndOutsideLinksOpen() throws Exception {
		MainActivity main = extraPage();
		// App info: version, licence and agreement, each on a text page.
		main.findViewById(R.id.app_info_btn).performClick();
		// The expected bodies in row order: a fixed version string, then the two asset files read
		// as UTF-8.
		String[] texts = { "Version 1.0", asset(main, "text/license.txt"), asset(main, "text/agreement.txt") };
		for (int i = 1; i <= 3; i++) {
			String title = ((TextView) row(main, MainPageExtraPageAppInfo.class, i).findViewById(R.id.entry_txt)).getText().toString();
			row(main, MainPageExtraPageAppInfo.class, i).performClick();
			assertEquals(title, openedText(main, R.id.title_text));
			assertEquals(texts[i - 1], openedText(main, R.id.body_text));
			find(main, MainPageExtraPageText.class).findViewById(R.id.return_btn).performClick();
		}
		find(main, MainPageExtraPageAppInfo.class).findViewById(R.id.return_btn).performClick();

		// Help: every row with a text opens its own text; the mail row writes to support.
		idle(main);
		main.findViewById(R.id.help_btn).performClick();
		// Called only to wait until the help page and its list are shown; the returned row is not
		// used.
		row(main, MainPageExtraPageHelp.class, 1);
		MainPageExtraPageHelp help = find(main, MainPageExtraPageHelp.class);
		ListView list = help.findViewById(R.id.list);
		int opened = 0;
		for (int i = 0; i < list.getCount(); i++) {
			ExtraEntry entry = (ExtraEntry) list.getItemAtPosition(i);
			help.onIndexSelected(i);
			// getNextStartedActivity consumes the intent, so a pass yields one only when its own
			// row started something. That row is the mail row, which must send a SENDTO whose text
			// contains the version.
			Intent mail = shadowOf(main).getNextStartedActivity();
			if (mail != null) {
				assertEquals(Intent.ACTION_SENDTO, mail.getAction());
				assertEquals("mailto:support@mail.example", mail.getDataString());
				assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));
				continue;
			}
			// Rows without an indicator or a title open no text page and are skipped.
			if (!entry.showIndicator || entry.title == null) continue;
			assertEquals(entry.title, openedText(main, R.id.title_text));
			// Worked example: a title whose string is label_help_x must open a body whose string
			// is label_help_x_body. If neither text is found, "null_body" is compared against null
			// and the check fails.
			assertEquals(stringName(main, entry.title) + "_body", stringName(main, openedText(main, R.id.body_text)));
			find(main, MainPageExtraPageText.class).findViewById(R.id.return_btn).performClick();
			// Waits for the text page to close, so the next pass's openedText cannot find this
			// one.
			assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && find(main, MainPageExtraPageText.class) == null));
			opened++;
		}
		// Counts only the rows that opened a text page; the mail row and skipped rows are not
		// counted.
		assertEquals(42, opened);
		help.findViewById(R.id.return_btn).performClick();
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && find(main, MainPageExtraPageHelp.class) == null));

		// The outside links: each cell after Tinami's opens its page in the browser.
		ViewGroup cells = main.findViewById(R.id.cell_pane);
		Set<String> pages = new HashSet<>();
		// Starts at index 1, skipping the first cell, which opens an in-app page instead of the
		// browser.
		for (int i = 1; i < cells.getChildCount(); i++) {
			cells.getChildAt(i).performClick();
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// pages.add returns false for a URL already seen, so two cells opening the same page
			// fail here.
			assertTrue(view.getDataString().startsWith("https://") && pages.add(view.getDataString()));
		}
		// With every URL distinct, this also pins the number of cells after the first at three.
		assertEquals(3, pages.size());
	}

	/**
	 * Reads a whole asset file as UTF-8 text, the form the text page must show it in.
	 */
	private static String asset(Context context, String path) throws java.io.IOException {
		try (java.io.InputStream in = context.getAssets().open(path)) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** The text of the view on the text page just pushed. */
	private static String openedText(MainActivity main, int id) throws InterruptedException {
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && find(main, MainPageExtraPageText.class) != null));
		return ((TextView) find(main, MainPageExtraPageText.class).findViewById(id)).getText().toString();
	}

	/** The name of the help string with this text. */
	private static String stringName(Context context, String text) throws IllegalAccessException {
		// Resolves each generated R.string field with the label_help_ prefix through getString and
		// returns the first one whose text matches, or null when none does.
		for (java.lang.reflect.Field field : R.string.class.getFields()) {
			if (field.getName().startsWith("label_help_") && context.getString(field.getInt(null)).equals(text)) return field.getName();
		}
		return null;
	}
}
