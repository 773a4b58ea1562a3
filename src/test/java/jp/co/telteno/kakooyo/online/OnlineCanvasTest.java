package jp.co.telteno.kakooyo.online;

import static java.util.Arrays.asList;
import static jp.co.telteno.kakooyo.online.Online.find;
import static jp.co.telteno.kakooyo.online.Online.press;
import static jp.co.telteno.kakooyo.online.Online.settle;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.panel.comment.PanelComment;
import jp.co.telteno.kakooyo.canvas.tool.PenTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.main.online.MainPageOnlineGrid;
import jp.co.telteno.kakooyo.main.online.MainPageOnlineGridCell;
import jp.co.telteno.kakooyo.popup.OnlineCanvasNewPopup;
import jp.co.telteno.kakooyo.popup.onlinecanvasinfo.OnlineCanvasInfoPopup;
import jp.co.telteno.kakooyo.popup.tagtable.TagTable;
import jp.co.telteno.kakooyo.start.StandIn;
import standin.ServerState;

/** Online canvases from the main screen: made through the new-canvas popup and drawn on live, their info popup, their comments. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineCanvasTest {
	@Rule public final StandIn standIn = new StandIn();

	@Test
	public void aCanvasMadeInThePopupOpensLiveAndTakesStrokes() throws Exception {
		// Three tags go in ("cats", "" and "dogs"), and one answer comes back per tag: only the
		// empty middle one is refused.
		MainActivity main = Online.signedInMain(standIn.server, "alice");
		// The empty tag is refused by the popup; a title over 20 characters by the main screen, keeping the popup.
		assertArrayEquals(new String[] {null, "Please enter a tag.", null},
				Online.createCanvas(main, "A title over twenty characters", R.id.combi_join, true, "cats", "", "dogs"));
		// The main screen's refusal of the long title is expected to mention the 20-character
		// limit.
		assertTrue(settle(main.viewRef.get()).contains("20"));
		// Both refusals happen before anything is sent, so the server still holds no canvas.
		assertTrue(standIn.server.state.canvases.isEmpty());
		((EditText) find(main.getWindow().getDecorView(), OnlineCanvasNewPopup.class).findViewById(R.id.title_edit)).setText("Cats together");
		// The popup kept its other fields, so only the title is fixed before starting again.
		press(main.viewRef.get(), main.findViewById(R.id.start_btn));
		// A new canvas first shows a time notice, which must be closed before the drawing view
		// takes input.
		DrawCanvasView view = (DrawCanvasView) Online.closeTimeNotice(Online.launch(main));
		// The canvas store is keyed by id, and this is the first canvas made on this server.
		ServerState.Canvas canvas = standIn.server.state.canvases.get(1);
		// The stored tags are expected to start with "Phone", ahead of the two the user typed.
		assertEquals(asList("Cats together", 2, asList("Phone", "cats", "dogs"), true, true),
				asList(canvas.title, canvas.pmax, canvas.tags, canvas.tweet, canvas.mutualFollowOnly));
		// Only the maker has joined so far.
		assertEquals(1, canvas.members.size());
		view.setCurrentTool(ToolManager.ToolId.Pen);
		// Switching tools is not immediate, so the stroke waits until the pen is current and the
		// view has no pending work.
		assertTrue(idleUntil(() -> view.toolSet.getCurrentTool() instanceof PenTool && Online.idle(view)));
		Online.stroke(view);
		// The canvas is expected to hold a second stroke entry whose first value is 4 once the
		// drawn stroke reaches the server.
		assertTrue("the stroke reached the server", idleUntil(() -> canvas.strokes.size() == 2 && canvas.strokes.get(1)[0] == 4));
	}

	@Test
	public void theInfoPopupTakesOneHeartChecksTagsReportsSearchesAndDeletesOwnCanvases() throws Exception {
		// Bob signs in first and alice second, which gives alice the id "1002" that is used below.
		ServerState.User bob = standIn.server.state.signIn("bob");
		Online.liveCanvas(standIn.server, "Bob's sea", bob).tags.add("sea");
		Online.liveCanvas(standIn.server, "Bob's hills", bob);
		MainActivity main = Online.signedInMain(standIn.server, "alice");
		// Made after alice signs in and owned by her id, so this is the canvas she may delete at
		// the end.
		ServerState.Canvas cats = Online.liveCanvas(standIn.server, "Alice's cats", standIn.server.state.userById("1002"));
		cats.tags.add("sea");
		// Id 1 is "Bob's sea", the first canvas made.
		ServerState.Canvas sea = standIn.server.state.canvases.get(1);
		ViewBase mainView = main.viewRef.get();
		OnlineCanvasInfoPopup info = openInfo(main, "Bob's sea");
		assertEquals("bob", ((TextView) info.findViewById(R.id.ply_tbl).findViewById(R.id.tw_name_text)).getText().toString());
		assertFalse("only the owner deletes", info.findViewById(R.id.del_btn).isShown());
		press(mainView, info.findViewById(R.id.heart_btn));
		assertNull(settle(mainView));
		// The single heart carries alice's id.
		assertEquals(asList("1002"), asList(sea.hearts.toArray()));
		assertEquals("1", ((TextView) info.findViewById(R.id.heart_count_text)).getText().toString());
		assertFalse("one heart each", info.findViewById(R.id.heart_btn).isEnabled());

		// 65 characters, one over the 64 allowed.
		String tooLong = new String(new char[65]).replace('\0', 'x');
		String[] refused = {"Please enter a tag.", "Tags can't contain emoji.", "Tags can be up to 64 characters.", "This tag has already been added."};
		String[] tags = {"blue", "", "\uD83D\uDE00", tooLong, "sea", "green"};
		// Tags 0 ("blue") and 5 ("green") are accepted; every other index i maps to refused[i -
		// 1]. For example, tooLong at i = 3 gives "Tags can be up to 64 characters.", and "sea" at
		// i = 4 is a duplicate of bob's tag.
		for (int i = 0; i < tags.length; i++) {
			((EditText) info.findViewById(R.id.name_edit)).setText(tags[i]);
			press(mainView, info.findViewById(R.id.add_btn));
			assertEquals(tags[i], i == 0 || i == 5 ? null : refused[i - 1], settle(mainView));
		}
		// Bob's tag stays first, and the accepted tags follow in the order they were added.
		assertEquals(asList("sea", "blue", "green"), sea.tags);
		// Only the tags one added carry a delete button.
		TagTable table = info.findViewById(R.id.tag_tbl);
		// Cell 0 is "sea", which bob added, so alice gets no delete button on it.
		assertFalse(table.cells.get(0).get().findViewById(R.id.del_btn).isShown());
		// Cell 1 is alice's "blue".
		press(mainView, table.cells.get(1).get().findViewById(R.id.del_btn));
		settle(mainView);
		assertEquals(asList("sea", "green"), sea.tags);
		assertArrayEquals(new String[] {"sea", "green"}, table.getTagNames());

		press(mainView, info.findViewById(R.id.report_btn));
		((EditText) info.findViewById(R.id.report_edit)).setText("spam drawing");
		press(mainView, info.findViewById(R.id.send_btn));
		assertEquals("Thank you. Your report was sent.", settle(mainView));
		// The report is tied to the canvas with id 1.
		assertEquals(asList("spam drawing", "1"), asList(standIn.server.state.reports.get(0).getString("body"), standIn.server.state.reports.get(0).getString("canvas_id")));

		// A tag pressed searches by it: only the canvases with that tag are listed; the owner deletes their own canvas.
		press(mainView, table.cells.get(0).get().findViewById(R.id.tag_name_text));
		// Searching by a tag closes the info popup, so the wait runs until it is gone.
		assertTrue(idleUntil(() -> Online.idle(mainView) && find(main.getWindow().getDecorView(), OnlineCanvasInfoPopup.class) == null));
		assertEquals("Results for \"sea\"", ((TextView) main.findViewById(R.id.result_txt)).getText().toString());
		// Two canvases carry "sea" ("Bob's sea" and "Alice's cats"); "Bob's hills" has no tags.
		assertEquals(2, ((MainPageOnlineGrid) main.findViewById(R.id.grid)).getCellCount());
		info = openInfo(main, "Alice's cats");
		press(mainView, info.findViewById(R.id.del_btn));
		// Deleting shows a message before the canvas leaves the server.
		assertTrue(settle(mainView).length() > 0);
		assertTrue(idleUntil(() -> !standIn.server.state.canvases.containsKey(cats.id) && Online.idle(mainView)));
	}

	/** The info popup of the listed canvas with that title, once the list has loaded. */
	private static OnlineCanvasInfoPopup openInfo(MainActivity main, String title) throws InterruptedException {
		// Waits until the list has loaded, presses the cell's info button, then waits for the
		// popup.
		ViewBase mainView = main.viewRef.get();
		// When an error reason is showing, its button is pressed first so the grid lists canvases
		// again.
		if (main.findViewById(R.id.reason_btn).isShown()) press(mainView, main.findViewById(R.id.reason_btn));
		View decor = main.getWindow().getDecorView();
		assertTrue(idleUntil(() -> Online.idle(mainView) && find(decor, MainPageOnlineGridCell.class, title) != null));
		press(mainView, find(decor, MainPageOnlineGridCell.class, title).findViewById(R.id.info_btn));
		assertTrue(idleUntil(() -> Online.idle(mainView) && find(decor, OnlineCanvasInfoPopup.class) != null));
		return find(decor, OnlineCanvasInfoPopup.class);
	}

	/**
	 * The canvas's end time is set before its start, so it counts as past and opens from the
	 * past-play button.
	 */
	@Test
	public void commentsAreListedSentAndOwnOnesDeleted() throws Exception {
		ServerState.User bob = standIn.server.state.signIn("bob");
		ServerState.Canvas canvas = Online.liveCanvas(standIn.server, "Bob's past", bob);
		// One less than the start time is enough to place the end before it.
		canvas.endsAt = canvas.createdAt - 1;
		MainActivity main = Online.signedInMain(standIn.server, "alice");
		canvas.entries.add(new org.json.JSONObject().put("entry_id", "1").put("tw_id", bob.twitterId).put("tw_name", "bob")
				.put("created_at", "Wed, 16 Dec 2026 03:00:00 +0000").put("body", "my first canvas").put("enable", 1));
		// Kept in step with the single entry just added.
		standIn.server.state.lastEntryId = 1;
		CanvasView view = Online.openFromList(main, R.id.past_play_btn);
		press(view, view.findViewById(R.id.chat_badge));
		PanelComment panel = find(view, PanelComment.class);
		// Waits for the panel to load bob's one comment.
		assertTrue(idleUntil(() -> Online.idle(view) && view.commentList.size() == 1));
		// Alice neither owns the canvas nor wrote the comment, so the footer stays hidden.
		assertFalse("none but one's own or on one's own canvas", panel.findViewById(R.id.footer_bar).isShown());
		// Null means no alert followed sending.
		assertNull(Online.input(view, panel.findViewById(R.id.input_btn), "nice sea"));
		assertEquals(asList(2, "nice sea"), asList(canvas.entries.size(), canvas.entries.get(1).getString("body")));
		assertTrue(idleUntil(() -> Online.idle(view) && view.commentList.size() == 2));
		// Only alice's own new comment is expected to show a delete button; the loop keeps the
		// last shown one it finds.
		View delete = null;
		for (View v : panel.findViewById(R.id.list).getTouchables()) if (v.getId() == R.id.delete_btn && v.isShown()) delete = v;
		press(view, delete);
		settle(view);
		// Only bob's comment is left on the server.
		assertEquals(asList(1, "my first canvas"), asList(canvas.entries.size(), canvas.entries.get(0).getString("body")));
		assertTrue(idleUntil(() -> Online.idle(view) && view.commentList.size() == 1));
	}
}
