package jp.co.telteno.kakooyo.online;

import static java.util.Arrays.asList;
import static jp.co.telteno.kakooyo.start.StartProgram.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.main.online.*;
import jp.co.telteno.kakooyo.main.ranking.MainPageRanking;
import jp.co.telteno.kakooyo.view.ErrReasonView;
import standin.ServerState;

/** Jobs 6, 7 and 9: the Online page's list, paging, search and banner; the Ranking page's spans; the notice bell. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnlinePagesTest extends OnlineSteps {
	/**
	 * Seeds a canvas aged by moving its creation time back age milliseconds, with hearts from
	 * distinct fan ids.
	 */
	private ServerState.Canvas canvas(String title, String ownerId, long age, int hearts) {
		ServerState.Canvas canvas = state.newCanvas();
		canvas.title = title;
		canvas.ownerId = ownerId;
		canvas.createdAt -= age;
		for (int i = 0; i < hearts; i++) canvas.hearts.add("fan" + i);
		return canvas;
	}

	/**
	 * Opens the search bar with the loupe, types the word and submits it as the keyboard's done
	 * action.
	 */
	private static void search(MainActivity main, String word) throws Exception {
		tap(main.findViewById(R.id.loupe_btn));
		settle(main);
		EditText edit = main.findViewById(R.id.edit_txt);
		edit.setText(word);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle(main);
	}

	@Test
	public void onlineListPagesOnSearchesByWordAndTagAndShowsTheBanner() throws Exception {
		// Even numbers get "cat" titles and odd ones "dog"; every tenth canvas (0, 10, ... 120) is
		// tagged "blue" and the rest "red".
		String bob = state.signIn("bob").twitterId;
		for (int i = 0; i < 130; i++) canvas((i % 2 == 0 ? "cat " : "dog ") + i, bob, 0, 0).tags.add(i % 10 == 0 ? "blue" : "red");
		MainActivity main = start();
		MainPageOnline page = main.findViewById(R.id.main_page_online);
		// Newest first, 50 of 130; the banner page of type 1.
		assertEquals(asList(50, 130, "dog 129", true, state.url("/banner/1")), asList(page.canvasList.size(), page.canvasList.total, page.canvasList.getItem(0).title,
				shown(main, R.id.banner), shadowOf((WebView) main.findViewById(R.id.banner_web)).getLastLoadedUrl()));
		// Drawn past the end: the next window, from half the loaded list on.
		MainPageOnlineGrid grid = main.findViewById(R.id.grid);
		// Scrolling to the content end first lets the upward drag pull past it.
		grid.scrollContentTo(0, (int) grid.contentSize.height);
		drag(grid, 0.5f, -300);
		settle(main);
		// Newest first, the window starting at index 25 begins with 129 − 25 = 104, an even
		// number, so "cat 104"; it holds 100 entries.
		assertEquals(asList(25, 100, "cat 104"), asList(page.canvasList.pageIndex, page.canvasList.size(), page.canvasList.getItem(0).title));
		search(main, "dog");
		// The odd numbers 1 to 129 give 65 "dog" titles.
		assertEquals(asList(65, "dog 129", "Results for \"dog\""), asList(page.canvasList.total, page.canvasList.getItem(0).title,
				((TextView) main.findViewById(R.id.result_txt)).getText().toString()));
		search(main, "blue");
		// "blue" is on 0, 10, ... 120, which is 13 canvases, the newest being "cat 120".
		assertEquals(asList(13, "cat 120"), asList(page.canvasList.total, page.canvasList.getItem(0).title));
		// Nothing found: the reason shows, and its button drops the search.
		search(main, "zebra");
		ErrReasonView reason = main.findViewById(R.id.err_reason);
		assertEquals(asList(ErrReasonView.Reason.Search, true), asList(reason.reason, shown(main, R.id.reason_btn)));
		main.findViewById(R.id.reason_btn).performClick();
		settle(main);
		// Dropping the search restores the unfiltered list of 130, with 100 loaded.
		assertEquals(asList(100, 130, false), asList(page.canvasList.size(), page.canvasList.total, shown(main, R.id.search_result_bar)));
		search(main, "red");
		// An empty search also clears the "red" search and its result bar.
		search(main, "");
		assertEquals(asList(100, 130, false), asList(page.canvasList.size(), page.canvasList.total, shown(main, R.id.search_result_bar)));
		// The banner page's theme button, as its script calls the bridge: a new canvas of that theme.
		signIn(main, "alice");
		// The bridge is reached by reflection, calling it with the same name and arguments the
		// page's script passes.
		Object bridge = shadowOf((WebView) main.findViewById(R.id.banner_web)).getJavascriptInterface("JSKicker");
		bridge.getClass().getMethod("runNativeFunc", String.class, String.class).invoke(bridge, "canvasstartup", "{\"result\":1,\"key\":\"theme1\"}");
		settle(main);
		assertEquals("Draw together", ((TextView) top(main).findViewById(R.id.title_edit)).getText().toString());
		press(main, R.id.close_btn);
		// The banner's close button hides it.
		main.findViewById(R.id.banner_close_btn).performClick();
		settle(main);
		assertFalse(shown(main, R.id.banner));
	}

	/**
	 * Titles in the order the Ranking page holds them.
	 */
	private static List<String> titles(MainActivity main) {
		RankingResult ranks = ((MainPageRanking) main.findViewById(R.id.main_page_ranking)).rankings;
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < ranks.size(); i++) titles.add(ranks.getItem(i).title);
		return titles;
	}

	@Test
	public void rankingShowsEachPeriodAndStepsToThePreviousAndNextSpan() throws Exception {
		String bob = state.signIn("bob").twitterId;
		// One day in milliseconds (24 × 60 × 60 × 1000).
		long day = 86400000L;
		canvas("today, 1 heart", bob, 0, 1);
		canvas("today, 3 hearts", bob, 0, 3);
		canvas("yesterday", bob, day, 5);
		canvas("two months ago", bob, 62 * day, 9);
		MainActivity main = start();
		tap(main.findViewById(R.id.main_footer_ranking));
		settle(main);
		TextView span = main.findViewById(R.id.span_txt);
		String today = span.getText().toString();
		// Daily: today's two canvases, most hearts first; an earlier day can be reached, but not a
		// later one.
		assertEquals(asList(asList("today, 3 hearts", "today, 1 heart"), true, false), asList(titles(main),
				main.findViewById(R.id.prev_btn).isEnabled(), main.findViewById(R.id.next_btn).isEnabled()));
		tap(main.findViewById(R.id.prev_btn));
		settle(main);
		// The earlier day lists only "yesterday", allows stepping forward again and shows a
		// different span.
		assertEquals(asList(asList("yesterday"), true, false), asList(titles(main), main.findViewById(R.id.next_btn).isEnabled(), today.equals(span.getText().toString())));
		tap(main.findViewById(R.id.next_btn));
		settle(main);
		assertEquals(asList(asList("today, 3 hearts", "today, 1 heart"), today), asList(titles(main), span.getText().toString()));
		// Weekly, then monthly: a span of two dates, most hearts first, nothing from two months ago.
		for (float section : new float[] { 0.5f, 0.85f }) {
			drag(main.findViewById(R.id.sec_bar), section, 0);
			settle(main);
			List<String> titles = titles(main);
			// "yesterday" is removed before comparing, because whether it falls in the current
			// week or month depends on today's date; the 62-day-old canvas never does.
			titles.remove("yesterday");
			assertEquals(asList(asList("today, 3 hearts", "today, 1 heart"), true), asList(titles, span.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d ~ \\d{4}/\\d\\d/\\d\\d")));
		}
	}

	@Test
	public void bellShowsUnreadNoticesAndTheListMarksThemRead() throws Exception {
		ServerState.User alice = state.signIn("alice");
		// Each notice goes in at index 0, so bob's, added last, ends up first.
		for (String name : new String[] { "carol", "bob" }) {
			ServerState.User from = state.signIn(name);
			alice.notices.add(0, new JSONObject().put("msg_no", 3).put("body", name + " followed you").put("created_at", "Tue, 15 Dec 2026 10:00:00 +0000")
					.put("from_account", new JSONObject().put("twitter_id", from.twitterId).put("twitter_profile_image_url", from.iconUrl)));
		}
		alice.hasUnreadNotice = true;
		MainActivity main = start();
		// The bell stays hidden until someone signs in.
		assertFalse(shown(main, R.id.notice_btn));
		signIn(main, "alice");
		assertTrue(shown(main, R.id.marker_circle));
		tap(main.findViewById(R.id.notice_btn));
		settle(main);
		assertEquals(asList("bob followed you", "carol followed you"), texts(top(main), R.id.notice_body_text));
		// Opening the list clears the unread flag on the server and hides the marker.
		assertEquals(asList(false, false), asList(alice.hasUnreadNotice, shown(main, R.id.marker_circle)));
	}
}
