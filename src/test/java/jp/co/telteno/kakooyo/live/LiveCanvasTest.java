package jp.co.telteno.kakooyo.live;

import static jp.co.telteno.kakooyo.online.Online.find;
import static jp.co.telteno.kakooyo.online.Online.press;
import static jp.co.telteno.kakooyo.online.Online.settle;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.DrawingTest;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.chat.PanelChatChat;
import jp.co.telteno.kakooyo.canvas.panel.chat.PanelChatChatCell;
import jp.co.telteno.kakooyo.canvas.panel.chat.PanelChatPlayerCell;
import jp.co.telteno.kakooyo.canvas.tool.PenTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.online.Online;
import jp.co.telteno.kakooyo.online.Online.Peer;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.start.StandIn;
import standin.ServerState;

/** Live canvases on the stand-in: the app drawing with another player, watching one, playing a past one back and its digest. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveCanvasTest {
	/** What a pen stroke on a fresh live canvas sends, as the app wrote it: the sheet's owner (type 38), then the stroke (type 4), both on sheet 1. */
	private static final String OWNER = "2600000001000000030000000000354400008044040000003130303100000000";
	private static final String STROKE = "04000000010000000000000005000000ff00000032000000000000ff01000000000000000100000000000000000000000c00000090000000"
			+ "b21c5e43222202440000803f87967a43444404440000803f2f888b43676606440000803f19c59943898808440000803f0302a843abaa0a440000803fed3eb643cdcc0c44"
			+ "0000803fd87bc443efee0e440000803fc3b8d243111111440000803fadf5e043333313440000803f9832ef43555515440000803f8bb0f8436cc116440000803f836ffd43"
			+ "777717440000803f01000000";

	@Rule public final StandIn standIn = new StandIn();
	private ServerState.User bob;

	@Before
	public void signInBob() {
		bob = standIn.server.state.signIn("bob");
	}

	/** An action as the app wrote it, moved to the given sheet. */
	private static byte[] action(String hex, int sheet) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		b[4] = (byte) sheet;
		return b;
	}

	private Peer join(ServerState.Canvas canvas, int role) throws Exception {
		Peer peer = new Peer(standIn.server);
		peer.send(0x02, "cvid", canvas.id, "uuid", bob.twitterId, "type", new byte[] {(byte) role}, "pmax", new byte[] {2}, "wmax", new byte[] {20, 0}, "name", "bob");
		assertEquals(0, peer.next(2).get("status")[0]);
		return peer;
	}

	/** The sheet of that owner got a layer with pixels on it. */
	private static boolean drawn(CanvasView view, int owner) {
		Sheet sheet = view.sheets.findSheetByOwnerId(owner);
		if (sheet == null || sheet.getLayerCount() == 0 || sheet.getLayerAt(0) == null) return false;
		for (int p : DrawingTest.pixels(sheet.getLayerAt(0))) if (p != 0) return true;
		return false;
	}

	/** The other player's two messages, sent while the chat panel is closed; the rows the panel lists, newest first, once it opens. */
	private static List<String> chatWhileClosed(CanvasView view, Peer peer) throws Exception {
		peer.send(0x0c, "cmnt", "hello alice");
		peer.send(0x0c, "cmnt", "are you there");
		assertTrue(idleUntil(() -> view.chatCache.size() == 2 && view.badgeNumber == 2));
		press(view, view.findViewById(R.id.chat_badge));
		assertTrue(idleUntil(() -> Online.idle(view) && find(view, PanelChatChat.class) != null && find(view, PanelChatChat.class).cells.size() == 2));
		String[] rows = new String[2];
		for (WeakReference<KKScrollCellView> cell : find(view, PanelChatChat.class).cells) rows[cell.get().index] = ((PanelChatChatCell) cell.get()).cellData.body;
		return Arrays.asList(rows);
	}

	@Test
	public void twoPlayersSeeEachOthersStrokesAndChatExtendBlockAndLeave() throws Exception {
		MainActivity main = Online.signedInMain(standIn.server, "alice");
		ServerState.Canvas canvas = Online.liveCanvas(standIn.server, "Live", standIn.server.state.userById("1002"));
		DrawCanvasView view = (DrawCanvasView) Online.closeTimeNotice(Online.openFromList(main, R.id.live_draw_btn));
		Peer peer = join(canvas, 1);
		view.setCurrentTool(ToolManager.ToolId.Pen);
		assertTrue(idleUntil(() -> view.toolSet.getCurrentTool() instanceof PenTool && Online.idle(view)));
		Online.stroke(view);
		assertEquals(4, peer.next(4).get("strk")[0]);
		peer.send(0x03, "strk", action(OWNER, 2));
		peer.send(0x03, "strk", action(STROKE, 2));
		assertTrue("the other player's stroke is on their sheet", idleUntil(() -> drawn(view, 2)));

		// Two messages while the chat panel is closed: counted on the badge, all listed when it opens.
		assertEquals(Arrays.asList("are you there", "hello alice"), chatWhileClosed(view, peer));
		assertEquals("bob: hello alice", view.chatCache.getItem(1).handle + ": " + view.chatCache.getItem(1).body);
		Online.input(view, view.findViewById(R.id.input_btn), "hi bob");
		// Bob's own two messages come back first.
		peer.next(13);
		peer.next(13);
		assertEquals("hi bob", new JSONObject(new String(peer.next(13).get("cmnt"), StandardCharsets.UTF_8)).getString("body"));
		assertTrue("the ping was answered", view.pongReceived);

		// The owner's own row extends the time by 30 minutes, up to the canvas's limit.
		long ends = canvas.endsAt;
		PanelChatPlayerCell own = find(view, PanelChatPlayerCell.class, "alice");
		press(view, own.findViewById(R.id.extend_btn));
		assertEquals("The canvas time was extended by 30 minutes.", settle(view));
		assertTrue(idleUntil(() -> canvas.endsAt == ends + 1800000L));
		// Another player's row opens to its block button.
		PanelChatPlayerCell other = find(view, PanelChatPlayerCell.class, "bob");
		press(view, other.findViewById(R.id.pane));
		press(view, other.findViewById(R.id.block_btn));
		assertTrue(settle(view).startsWith("Block bob?"));
		assertEquals("1002", new String(peer.next(19).get("twid"), StandardCharsets.UTF_8));
		assertTrue(standIn.server.state.userById("1002").blocks.contains(bob.twitterId));

		press(view, view.findViewById(R.id.return_btn));
		assertEquals("Leave this online canvas?", settle(view));
		assertTrue("the owner's leaving ends the canvas", idleUntil(() -> !canvas.isLive(System.currentTimeMillis()) && view.getActivity().isFinishing()));
		peer.close();
	}

	@Test
	public void aWatcherSeesTheStrokesPlayInAsTheyCome() throws Exception {
		ServerState.Canvas canvas = Online.liveCanvas(standIn.server, "Bob live", bob);
		Peer peer = join(canvas, 1);
		peer.send(0x03, "strk", action(OWNER, 1));
		CanvasView view = Online.openFromList(Online.signedInMain(standIn.server, "alice"), R.id.live_play_btn);
		assertEquals(CanvasView.CanvasMode.PlayLive, view.canvasMode);
		assertEquals(2, canvas.members.size());
		assertFalse(drawn(view, 1));
		peer.send(0x03, "strk", action(STROKE, 1));
		assertTrue(idleUntil(() -> drawn(view, 1)));
		assertEquals(Arrays.asList("are you there", "hello alice"), chatWhileClosed(view, peer));
		peer.close();
	}

	/** A finished canvas with its strokes stored, opened by one of its list buttons. */
	private CanvasView openPast(ServerState.Canvas canvas, int buttonId) throws Exception {
		canvas.endsAt = canvas.createdAt - 1;
		canvas.strokes.add(action(OWNER, 1));
		canvas.strokes.add(action(STROKE, 1));
		return Online.openFromList(Online.signedInMain(standIn.server, "alice"), buttonId);
	}

	@Test
	public void aPastCanvasPlaysItsStoredStrokesAndCountsTheView() throws Exception {
		ServerState.Canvas canvas = Online.liveCanvas(standIn.server, "Bob past", bob);
		CanvasView view = openPast(canvas, R.id.past_play_btn);
		assertEquals(CanvasView.CanvasMode.PlayPast, view.canvasMode);
		assertEquals(0, canvas.views);
		press(view, view.findViewById(R.id.play_bg));
		assertTrue(idleUntil(() -> drawn(view, 1) && canvas.views == 1));
	}

	/**
	 * Return pressed at once, and the app left as its screen closes: the host stops the screen and,
	 * as it may with a stopped screen, destroys it, within the second before the play icon's fade.
	 */
	@Test
	public void aPastCanvasLeftAtOnceThrowsOnNoThread() throws Exception {
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			CanvasView view = openPast(Online.liveCanvas(standIn.server, "Bob past", bob), R.id.past_play_btn);
			press(view, view.findViewById(R.id.return_btn));
			standIn.destroy(view.getActivity());
			Thread.sleep(1500);
			assertEquals(Arrays.asList(), thrown);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void aPastCanvasShowsItsDigestPage() throws Exception {
		ServerState.Canvas canvas = Online.liveCanvas(standIn.server, "Bob past", bob);
		CanvasView digest = openPast(canvas, R.id.past_digest_btn);
		assertEquals(CanvasView.CanvasMode.PlayDigest, digest.canvasMode);
		assertEquals(standIn.server.state.url("/canvas/digest/index/id/" + canvas.id), shadowOf(find(digest, WebView.class)).getLastLoadedUrl());
	}
}
