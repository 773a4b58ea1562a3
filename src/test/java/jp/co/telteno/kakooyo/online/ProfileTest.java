package jp.co.telteno.kakooyo.online;

import static java.util.Arrays.asList;
import static jp.co.telteno.kakooyo.start.StartProgram.tap;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.*;

import java.lang.ref.WeakReference;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.main.online.*;
import jp.co.telteno.kakooyo.popup.followerlist.*;
import jp.co.telteno.kakooyo.view.*;
import standin.ServerState;

/** Job 8: profiles and their tabs, following, the follow and follower lists, blocking and reporting, resetting blocks. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileTest extends OnlineSteps {
	/**
	 * Signed in on the server in this order before each test, and read back to check follows,
	 * blocks and reports.
	 */
	private ServerState.User alice, bob, carol;

	/** Alice; bob's canvases 1 and 2 and carol's 3, each with its owner and bob as players. */
	@Before
	public void users() throws Exception {
		alice = state.signIn("alice");
		bob = state.signIn("bob");
		carol = state.signIn("carol");
		// The first two canvases go to bob and the third to carol, so newCanvas gives them ids 1,
		// 2 and 3 and titles such as "bob's canvas 1".
		for (ServerState.User owner : new ServerState.User[] { bob, bob, carol }) {
			ServerState.Canvas canvas = state.newCanvas();
			canvas.title = owner.name + "'s canvas " + canvas.id;
			canvas.ownerId = owner.twitterId;
			canvas.joined.addAll(asList(owner.twitterId, bob.twitterId));
		}
	}

	/** Presses a view of the Online page's cell showing this canvas title. */
	private static void pressInCell(MainActivity main, String title, int id) throws Exception {
		// Every cell whose title matches is pressed; only one settle follows the loop.
		for (WeakReference<KKScrollCellView> cell : ((MainPageOnlineGrid) main.findViewById(R.id.grid)).cells) {
			if (title.equals(((TextView) cell.get().findViewById(R.id.canvas_title)).getText().toString())) cell.get().findViewById(id).performClick();
		}
		settle(main);
	}

	/**
	 * Switches pages from the footer, then presses a button on the new page.
	 */
	private static void showPage(MainActivity main, int footer, int button) throws Exception {
		tap(main.findViewById(footer));
		settle(main);
		main.findViewById(button).performClick();
		settle(main);
	}

	@Test
	public void profilesShowBothTabsAndFollowingShowsInTheListsOnTheStandIn() throws Exception {
		alice.friends.add(carol.twitterId);
		carol.followers.add(alice.twitterId);
		// %03d names the fans fan000 to fan129, so names sort the way they were made.
		for (int i = 0; i < 130; i++) alice.followers.add(state.signIn(String.format("fan%03d", i)).twitterId);
		ServerState.Canvas own = state.newCanvas();
		own.title = "alice's canvas";
		own.ownerId = alice.twitterId;
		MainActivity main = start();
		signIn(main, "alice");
		pressInCell(main, "bob's canvas 2", R.id.tw_icon);
		// Bob's profile lists his own two canvases, newest first.
		assertEquals(asList(asList("bob@bob"), asList("bob's canvas 2", "bob's canvas 1")), asList(texts(top(main), R.id.tw_name), texts(top(main), R.id.canvas_title)));
		// The drag at three quarters of the section bar is expected to switch to the profile's
		// second tab.
		drag(find(top(main), KKSectionBar.class), 0.75f, 0);
		settle(main);
		// Bob follows no one and no one follows him yet.
		assertEquals(asList("@bob on the stand-in server", "0 people", "0 people"), texts(top(main), R.id.desc_txt, R.id.detail_val).subList(0, 3));
		press(main, R.id.follow_btn);
		// Following updates both sides on the server.
		assertEquals(asList(true, true), asList(alice.friends.contains(bob.twitterId), bob.followers.contains(alice.twitterId)));
		press(main, R.id.close_btn);
		showPage(main, R.id.main_footer_extra, R.id.my_page_btn);
		View myPage = main.findViewById(R.id.page_pane);
		assertEquals(asList("alice's canvas"), texts(myPage, R.id.canvas_title));
		drag(find(myPage, KKSectionBar.class), 0.75f, 0);
		settle(main);
		// Following bob and carol, followed by the 130 fans.
		assertEquals(asList("Following", "2 people", "Followers", "130 people"), texts(myPage, R.id.detail_name, R.id.detail_val).subList(0, 4));
		main.findViewById(R.id.bar_follow).findViewById(R.id.detail_name).performClick();
		settle(main);
		// The follow list shows the newer follow (carol) first.
		assertEquals(asList("carol", "bob"), texts(top(main), R.id.tw_name_text));
		// Carol unfollowed from the follow list.
		press(main, R.id.follow_btn);
		assertEquals(asList(false, false), asList(alice.friends.contains(carol.twitterId), carol.followers.contains(alice.twitterId)));
		press(main, R.id.close_btn);
		// Closing the list updates the my-page counts from 2 to 1.
		assertEquals(asList("1 people", "130 people"), texts(myPage, R.id.detail_val).subList(0, 2));
		main.findViewById(R.id.bar_follower).findViewById(R.id.detail_name).performClick();
		settle(main);
		FollowerListPopup followers = (FollowerListPopup) top(main);
		// 100 of the 130 followers load first, fan000 at the top.
		assertEquals(asList(0, 100, 130, "fan000"), asList(followers.userList.pageIndex, followers.userList.size(), followers.userList.pageCount,
				texts(followers, R.id.tw_name_text).get(0)));
		// Drawn past the end: the next page, from half the loaded list on.
		FollowerListGrid grid = find(followers, FollowerListGrid.class);
		grid.scrollContentTo(0, (int) grid.contentSize.height);
		drag(grid, 0.5f, -300);
		settle(main);
		// From index 50 only 80 followers remain (130 − 50).
		assertEquals(asList(50, 80), asList(followers.userList.pageIndex, followers.userList.size()));
		// The next pull, past the top: the page half a list back loads too.
		grid.scrollContentTo(0, 0);
		drag(grid, 0.5f, 300);
		settle(main);
		// Entries 10 through 109 load, 100 in all.
		assertEquals(asList(10, 100), asList(followers.userList.pageIndex, followers.userList.size()));
	}

	/** Sends this text from the report view; the message of the alert that follows. */
	private static String report(MainActivity main, String text) throws Exception {
		((EditText) top(main).findViewById(R.id.report_edit)).setText(text);
		press(main, R.id.send_btn);
		return pressOk(main);
	}

	@Test
	public void usersAreBlockedAndReportedFromProfilesAndPlayerMenusAndBlocksAreReset() throws Exception {
		MainActivity main = start();
		signIn(main, "alice");
		MainPageOnline page = main.findViewById(R.id.main_page_online);
		pressInCell(main, "bob's canvas 1", R.id.tw_icon);
		press(main, R.id.extra_btn);
		press(main, R.id.report_btn);
		// An empty report is refused with an alert and nothing is stored.
		assertEquals(asList("Please describe the problem.", 0), asList(report(main, ""), state.reports.size()));
		assertEquals("Thank you. Your report was sent.", report(main, "Copies my drawings"));
		// A report made from a profile names the user and carries no canvas id.
		assertEquals(asList(alice.twitterId, bob.twitterId, false, "Copies my drawings"), asList(state.reports.get(0).get("from"),
				state.reports.get(0).get("twitter_id"), state.reports.get(0).has("canvas_id"), state.reports.get(0).get("body")));
		press(main, R.id.extra_btn);
		press(main, R.id.block_btn);
		// Blocking asks for confirmation, and pressOk accepts it.
		assertEquals("Block bob?", pressOk(main));
		// Bob's two canvases leave the Online list, which leaves only carol's.
		assertEquals(asList(asList(bob.twitterId), 1, "carol's canvas 3"), asList(asList(alice.blocks.toArray()), page.canvasList.size(), page.canvasList.getItem(0).title));
		// Carol's canvas: reported, and carol blocked from its player table's menu.
		pressInCell(main, "carol's canvas 3", R.id.info_btn);
		press(main, R.id.report_btn);
		assertEquals("Thank you. Your report was sent.", report(main, "Not a drawing"));
		// A report from a canvas's info popup carries that canvas's id.
		assertEquals(asList("3", "Not a drawing"), asList(state.reports.get(1).get("canvas_id"), state.reports.get(1).get("body")));
		((View) top(main).findViewById(R.id.ply_tbl)).findViewById(R.id.extra_btn).performClick();
		settle(main);
		press(main, R.id.block_btn);
		assertEquals("Block carol?", pressOk(main));
		// With carol also blocked, no canvas is left to list.
		assertEquals(asList(asList(bob.twitterId, carol.twitterId), 0), asList(asList(alice.blocks.toArray()), page.canvasList.size()));
		showPage(main, R.id.main_footer_extra, R.id.setting_btn);
		// The fourth row of the settings list is expected to be the block reset.
		tap(find(main.findViewById(R.id.setting_entry), ListView.class).getChildAt(3));
		settle(main);
		// The reset asks first and then confirms completion, so there are two alerts to answer.
		assertEquals(asList("Unblock all blocked users?", "The reset is complete."), asList(pressOk(main), pressOk(main)));
		tap(main.findViewById(R.id.main_footer_online));
		settle(main);
		// With no blocks left, all three canvases list again after returning to the Online page.
		assertEquals(asList(true, 3), asList(alice.blocks.isEmpty(), page.canvasList.size()));
	}
}
