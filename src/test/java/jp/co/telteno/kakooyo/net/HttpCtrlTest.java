/*
 * Runs HttpCtrl's enqueue calls against a StandInServer started for each test. Each test checks
 * two things: what reached the server's ServerState, and what the app's own readers
 * (RankingResult, CanvasInfo, TwitterEntry, AccountInfo, Message2) make of the replies. A real
 * ActivityBase and ViewBase are built so that the HttpCtrl comes from the view's base manager.
 * Sign-in copies a ServerState user's id and token into that manager's account. Requests go
 * through call, which turns the asynchronous callback into a bounded wait, or through ok, which
 * also requires Success and unwraps result_data. Within a test the calls run in order, because
 * later asserts read server state left by earlier calls.
 */
package jp.co.telteno.kakooyo.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.os.Environment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.telteno.kakooyo.*;
import jp.co.telteno.kakooyo.lib.*;
import jp.co.telteno.kakooyo.model.*;
import jp.co.telteno.kakooyo.model.ApiResponse.ResultCode;
import standin.ServerState;
import standin.StandInServer;

/** The app's HttpCtrl, started by the AppRoot of a view on a launched activity, against the stand-in server: what each request carries and the app's readers of the replies. */
@RunWith(RobolectricTestRunner.class)
public class HttpCtrlTest {
	private StandInServer server;
	private ServerState state;
	private ViewBase view;
	private HttpCtrl api;

	@Before
	public void start() throws Exception {
		// The port and keystore come from the system properties standin.port and standin.keystore,
		// which must be set for the run.
		server = StandInServer.start(Integer.getInteger("standin.port"), System.getProperty("standin.keystore"));
		state = server.state;
		// Set before the activity is built, so that its set-up already sees mounted external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
		activity.setContentView(view = new ViewBase(activity, null));
		view.attach(activity);
		// Every request in these tests goes through this one HttpCtrl, which the view's base
		// manager owns.
		api = view.getBaseManager().api;
	}

	@After
	public void stop() throws Exception {
		// The view is destroyed before the server stops.
		view.destroy();
		server.stop();
	}

	/** The app's account signed in as the stand-in's user, as the sign-in page hands it over. */
	private ServerState.User signIn(String name) {
		// ServerState.signIn only creates the user on the server. The app counts as signed in only
		// once its account manager holds the same twitterId and token. Calling this again switches
		// the app to another user.
		ServerState.User user = state.signIn(name);
		view.getBaseManager().accountManager.twitterId = user.twitterId;
		view.getBaseManager().accountManager.accessToken = user.token;
		return user;
	}

	/** One enqueue call; waits (bounded) for what its callback is given. */
	private static ApiResponse call(Consumer<CallbackHolder> request) throws InterruptedException {
		// The queue hands the callback's reply to the test thread. poll gives up after 15 seconds
		// and returns null, which the assert turns into a "no reply" failure. Only the first reply
		// is taken.
		LinkedBlockingQueue<ApiResponse> replies = new LinkedBlockingQueue<ApiResponse>();
		request.accept(new CallbackHolder() { @Override public void handlePair(Object data, Object info) { replies.add((ApiResponse) data); } });
		ApiResponse response = replies.poll(15, TimeUnit.SECONDS);
		assertNotNull("no reply", response);
		return response;
	}

	/** A call whose reply must be Success; its result_data as the app reads it. */
	private static JsonStore ok(Consumer<CallbackHolder> request) throws InterruptedException {
		ApiResponse response = call(request);
		// Success is checked twice: once as the status the app derived for the ApiResponse, and
		// once as the response_status string in the body.
		assertEquals(ResultCode.Success, response.status);
		JsonStore json = new JsonStore(response.data);
		assertEquals("Success", json.getString("response_status"));
		return json.getObject("result_data");
	}

	@Test
	public void canvasIsCreatedThenFoundAndReadByTheListReader() throws Exception {
		PropertyBag bag = new PropertyBag();
		// An empty tags array adds nothing to the query. So the bag yields "token=t" with a null
		// base, and "u?token=t" with base "u".
		bag.putObject("tags", new String[0]);
		bag.putString("token", "t");
		assertEquals(asList("token=t", "u?token=t"), asList(HttpCtrl.buildQuery(bag, null), HttpCtrl.buildQuery(bag, "u")));
		ServerState.User alice = signIn("alice");
		// The next assert shows how the arguments map: title, pmax 3, wmax 5, a 30-minute limit,
		// the tags in order, and the eighth argument (true) as mutualFollowOnly.
		String id = ok(cb -> api.enqueueCreateCanvas("Sea cats", 3, 5, 30, new String[] { "cat", "sea" }, false, null, true, cb)).getObject("canvas").getString("id");
		ServerState.Canvas canvas = state.canvas(id);
		assertEquals(asList("Sea cats", 3, 5, 30, true, asList("cat", "sea")), asList(canvas.title, canvas.pmax, canvas.wmax, canvas.timeLimitMin, canvas.mutualFollowOnly, canvas.tags));
		// This canvas is built directly in ServerState with alice's heart. It is the only canvas
		// the Offline list returns, while the created one is the only Online match.
		ServerState.Canvas finished = state.newCanvas();
		finished.title = "Sea cats, finished";
		finished.hearts.add(alice.twitterId);
		RankingResult list = new RankingResult();
		assertEquals(ApiResult.ResultCode.Success, list.parseResponse(call(cb -> api.enqueueGetOnlineCanvasList(HttpCtrl.OnlineFilter.Online, 0, 10, "newly_d", "Sea cats", null, null, "alice", null, cb)).data));
		CanvasInfo info = list.getItem(0);
		// The values are read back through RankingResult into CanvasInfo. Tag order is kept, so
		// index 1 is "sea".
		assertEquals(asList(1, id, state.wsHost, alice.twitterId, "sea", "alice", 1, 120), asList(list.total, info.id, info.wsServer,
				info.twitterId, info.tags.get(1).first, info.findPlayer(alice.twitterId).name, info.mutualFollowCanvasOwner, info.timeLimit));
		list.parseResponse(call(cb -> api.enqueueGetOnlineCanvasList(HttpCtrl.OnlineFilter.Offline, 0, 10, "newly_d", null, null, null, null, null, cb)).data);
		assertEquals(asList(1, "Sea cats, finished"), asList(list.total, list.getItem(0).title));
		// The ranking is asked for a page of size 1. Its total still counts both canvases, only
		// one item comes back, and the created canvas ranks first.
		list.parseResponse(call(cb -> api.enqueueGetRanking("DAILY", null, 1, 1, cb)).data);
		assertEquals(asList(2, 1, id), asList(list.total, list.size(), list.getItem(0).id));
		ok(cb -> api.enqueueDeleteCanvas(id, cb));
		assertNull(state.canvas(id));
	}

	@Test
	public void anotherUsersActionsOnACanvasCarryTheirFields() throws Exception {
		// Alice exists only on the server; the app is signed in as bob.
		ServerState.User alice = state.signIn("alice");
		ServerState.Canvas canvas = state.newCanvas();
		// An endsAt that never passes keeps the canvas live for the whole test.
		canvas.endsAt = Long.MAX_VALUE;
		String id = String.valueOf(canvas.id);
		ServerState.User bob = signIn("bob");
		// exist-heart returns 0 before the heart is added and 1 after.
		assertEquals(0, ok(cb -> api.enqueueExistHeart(id, cb)).getInt("result"));
		ok(cb -> api.enqueueAddHeart(id, cb));
		ok(cb -> api.enqueueAddTag(id, "blue", cb));
		ok(cb -> api.enqueueJoinCanvas(id, cb));
		ok(cb -> api.enqueueViewCanvas(id, cb));
		// tagOwners records who added each tag. A single view call makes views exactly 1.
		assertEquals(asList(1, bob.twitterId, true, 1), asList(ok(cb -> api.enqueueExistHeart(id, cb)).getInt("result"), canvas.tagOwners.get("blue"), canvas.joined.contains(bob.twitterId), canvas.views));
		ok(cb -> api.enqueueRemoveTag(id, "blue", cb));
		assertFalse(canvas.tags.contains("blue"));
		// The bodies contain & and %, and the asserts below show they arrive intact. The second
		// entry replies to entry "1".
		ok(cb -> api.enqueueCreateEntry(id, null, "hi & bye", false, cb));
		ok(cb -> api.enqueueCreateEntry(id, "1", "re: 100%", false, cb));
		TwitterEntry newest = new TwitterEntry();
		// With newest-first sort "newly_d", page 0 of size 1 holds the reply, and page 1 holds the
		// first entry.
		newest.fromJson(new JsonStore(ok(cb -> api.enqueueListEntry(id, "newly_d", 0, 1, cb)).getArray("entries").getJSONObject(0)));
		assertEquals(asList("re: 100%", "1", bob.twitterId, true), asList(newest.body, newest.parentEntryId, newest.twId, newest.createdAt != null));
		assertEquals("hi & bye", ok(cb -> api.enqueueListEntry(id, "newly_d", 1, 1, cb)).getArray("entries").getJSONObject(0).getString("body"));
		// Deleting entry "1" leaves one of the two entries.
		ok(cb -> api.enqueueDeleteEntry(id, "1", cb));
		assertEquals(1, canvas.entries.size());
		ok(cb -> api.enqueuePostReport(id, alice.twitterId, 2, "spam & more", cb));
		JSONObject report = state.reports.get(0);
		// "from" is the signed-in user (bob), and twitter_id is the reported user (alice).
		assertEquals(asList("spam & more", bob.twitterId, alice.twitterId, id, 2), asList(report.get("body"), report.get("from"), report.get("twitter_id"), report.get("canvas_id"), report.get("type")));
		// Tweeting before any GIF exists replies GifAnimeUncreated. That is not Success, so call
		// is used instead of ok.
		assertEquals("GifAnimeUncreated", new JsonStore(call(cb -> api.enqueueTweetAnim(id, "look", cb)).data).getString("response_status"));
	}

	@Test
	public void followsNoticesProfileAndDevicesOfTheSignedInUser() throws Exception {
		ServerState.User bob = state.signIn("bob");
		ServerState.User alice = signIn("alice");
		ok(cb -> api.enqueueAddFriend(bob.twitterId, cb));
		JsonStore friends = ok(cb -> api.enqueueGetFriends(0, 10, cb));
		// twitter_ids is an array of arrays, and each inner array's first element is a user id.
		assertEquals(asList(1, bob.twitterId), asList(friends.getInt("total"), friends.getArray("twitter_ids").getJSONArray(0).getString(0)));
		ok(cb -> api.enqueueAddBlockUser(bob.twitterId, cb));
		assertTrue(alice.blocks.contains(bob.twitterId));
		ok(cb -> api.enqueueResetBlockUsers(cb));
		ok(cb -> api.enqueueSetDeviceToken("dev-1", "uuid-1", cb));
		ok(cb -> api.enqueueAddDevice("dev-2", cb));
		// After the reset, alice has no blocks. SetDeviceToken sets alice's own deviceToken, while
		// both calls add to the server's list, so AddDevice leaves alice.deviceToken at "dev-1".
		assertEquals(asList(true, "dev-1", "[dev-1, dev-2]"), asList(alice.blocks.isEmpty(), alice.deviceToken, state.deviceTokens.toString()));
		AccountInfo profile = new AccountInfo();
		profile.loadFromJson(ok(cb -> api.enqueueGetProfile(bob.twitterId, cb)).getObject("account"));
		// Bob has one follower (alice's add) and follows no one.
		assertEquals(asList("bob", bob.iconUrl, 1, 0), asList(profile.screenName, profile.profileImageUrl, profile.followerNum, profile.followNum));
		// The app switches to bob to see alice's follow as a notice.
		signIn("bob");
		assertEquals(1, ok(cb -> api.enqueueCheckNotice(cb)).getInt("has_notice"));
		assertEquals(1, ok(cb -> api.enqueueGetFollowers(0, 10, cb)).getInt("total"));
		Message2 notice = new Message2();
		notice.fromJson(new JsonStore(ok(cb -> api.enqueueListNotice(0, 5, cb)).getArray("notices").getJSONObject(0)));
		// The follow notice has msgNo 3 and no canvas id.
		assertEquals(asList(3, alice.twitterId, alice.iconUrl, null, true), asList(notice.msgNo, notice.senderId, notice.senderIconUrl, notice.canvasId, notice.createdAt != null));
		ok(cb -> api.enqueueReadNotice(cb));
		// Reading the notices clears has_notice.
		assertEquals(0, ok(cb -> api.enqueueCheckNotice(cb)).getInt("has_notice"));
		ok(cb -> api.enqueueTwLogout(cb));
		// Logout clears the signed-in user's token on the server.
		assertNull(bob.token);
		// The token is passed explicitly, so alice is removed even though the app is signed in as
		// bob.
		ok(cb -> api.enqueueUnSubscribe(alice.token, cb));
		assertNull(state.userById(alice.twitterId));
	}

	@Test
	public void signedOutCallsStayLocalOrGoWithoutAToken() throws Exception {
		ServerState.Canvas canvas = state.newCanvas();
		canvas.endsAt = Long.MAX_VALUE;
		String id = String.valueOf(canvas.id);
		// With no account set, these three calls reply NotLoginErr.
		assertEquals(ResultCode.NotLoginErr, call(cb -> api.enqueueExistHeart(id, cb)).status);
		assertEquals(ResultCode.NotLoginErr, call(cb -> api.enqueueCreateCanvas("x", 1, 1, 1, null, false, null, false, cb)).status);
		assertEquals(ResultCode.NotLoginErr, call(cb -> api.enqueueListNotice(0, 5, cb)).status);
		// The canvas count is still 1, so the rejected create never reached the server.
		assertEquals(1, state.canvases.size());
		ok(cb -> api.enqueueAddHeart(id, cb));
		// A heart added without sign-in is recorded under an id starting with "guest:".
		assertTrue(canvas.hearts.iterator().next().startsWith("guest:"));
		ok(cb -> api.enqueueJoinCanvas(id, cb));
		ok(cb -> api.enqueuePostReport(null, null, 1, "bad", cb));
		// A report sent without sign-in carries no "from" field.
		assertFalse(state.reports.get(0).has("from"));
	}

	@Test
	public void pagesImagesBinaryRepliesAndTransportFailures() throws Exception {
		String id = String.valueOf(state.newCanvas().id);
		ApiResponse snapshot = call(cb -> api.enqueueGetCanvasData(id, 1, cb));
		// A canvas with no stored data gives GetDataErr and null data.
		assertEquals(asList(ResultCode.GetDataErr, null), asList(snapshot.status, snapshot.data));
		String background = ok(cb -> api.enqueueGetBackgroundImage(id, cb)).getString("background_image");
		// enqueueGetData returns the body as raw bytes, so its first byte can be compared
		// directly.
		assertEquals((byte) 0x89, call(cb -> api.enqueueGetData(background, cb)).data[0]);
		assertEquals(asList(state.url("/banner/2"), "Draw together"), asList(ok(cb -> api.enqueueGetBanner(2, cb)).getString("url"), ok(cb -> api.enqueueGetCanvasStartupInfo("theme1", cb)).getString("title")));
		// The upload succeeds only with a token the server has registered.
		state.uploadTokens.add("tok");
		// Negative bytes check that values above 127 go through unchanged.
		byte[] image = { -5, -17, -1, 0, 1 };
		assertEquals(ResultCode.Success, call(cb -> api.enqueueUploadTinami(state.url("/tinami/post"), "tok", image, cb)).status);
		assertArrayEquals(image, state.uploadedImages.get(0));
		// A null image is refused with InvalidArgumentErr.
		assertEquals(ResultCode.InvalidArgumentErr, call(cb -> api.enqueueUploadTinami("u", "t", null, cb)).status);
		// An unreachable port and a null URL both end in ConnectingErr.
		assertEquals(ResultCode.ConnectingErr, call(cb -> api.enqueueGetData("https://localhost:1/none.png", cb)).status);
		assertEquals(ResultCode.ConnectingErr, call(cb -> api.enqueueGetData(null, cb)).status);
	}
}
