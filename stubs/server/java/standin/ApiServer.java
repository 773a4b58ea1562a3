/*
 * Stand-in for the app's own server (not the real service): the HTTPS API under /api/, on this
 * machine only. Every reply is {"response_status": ..., "result_data": {...}} computed from the
 * request and the ServerState (users, canvases, notices), in the shapes the app's parsers read.
 * Other paths (sign-in and upload pages, banner, digest, share page, images) go to Pages.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.ServerState.Canvas;
import standin.ServerState.User;

/**
 * Routes every HTTPS exchange on one catch-all context: paths under /api/ go to the api switch,
 * all others to Pages. Each handler builds a Reply from the Request and the shared ServerState.
 * Handlers use the parse, paging and JSON helpers at the bottom.
 */
public class ApiServer {
	/** Notice kinds (msg_no); the app opens the sender for 3. */
	private static final int NOTICE_HEART = 1;
	private static final int NOTICE_COMMENT = 2;
	private static final int NOTICE_FOLLOW = 3;

	/**
	 * Every api and page call runs inside synchronized (state) in handle, so the handlers below
	 * read and change it without any locking of their own.
	 */
	private final ServerState state;
	private final Pages pages;
	private final HttpsServer server;
	/**
	 * Up to four exchanges run at once, but the state lock lets only one handler work at a time.
	 * Reading the request and sending the reply happen outside the lock.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(4);

	public ApiServer(ServerState state, int port, SSLContext ssl) throws IOException {
		this.state = state;
		this.pages = new Pages(state);
		// Bound to the loopback address only, so no other machine can reach it; a backlog of 0
		// lets the system pick its default.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		// stop(0) does not wait for exchanges in flight, and shutdownNow interrupts the pool's
		// threads.
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// The body is read in full here, before the lock is taken, so a slow upload does not
			// hold up other requests.
			Request request = Request.read(exchange);
			String path = exchange.getRequestURI().getPath();
			Reply reply;
			synchronized (state) {
				// substring(5) strips "/api/", so "/api/getprofile" becomes "getprofile"; a bare
				// "/api/" becomes "" and falls to the 404 default.
				reply = path.startsWith("/api/") ? api(path.substring(5), request) : pages.serve(path, request);
			}
			reply.send(exchange);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Reply.text(500, String.valueOf(e)).send(exchange);
		} finally {
			exchange.close();
		}
	}

	private Reply api(String name, Request r) {
		// The check runs only when both a minimum is set and the request carries _client_version.
		// With "1.2" sent and "1.10" as the minimum, older compares 2 with 10 and the reply is
		// InvalidClientVersion. A part that is not a number throws, and handle turns that into a
		// 500.
		if (state.minClientVersion != null && r.get("_client_version") != null && older(r.get("_client_version"), state.minClientVersion)) return status("InvalidClientVersion");
		switch (name) {
		case "verify": return verify(r);
		case "getprofile": return getProfile(r);
		case "logout": return logout(r);
		case "unsubscribe": return unsubscribe(r);
		case "setdtoken": return setDeviceToken(r);
		case "adddevice": return addDevice(r);
		case "getfriends": return listUsers(r, true);
		case "getfollowers": return listUsers(r, false);
		case "addfriend": return follow(r, true);
		case "removefriend": return follow(r, false);
		case "listcanvas": return listCanvas(r);
		case "getranking": return getRanking(r);
		case "createcanvas": return createCanvas(r);
		case "joincanvas": return joinCanvas(r);
		case "deletecanvas": return deleteCanvas(r);
		case "viewcanvas": return viewCanvas(r);
		// Only counts the call; no parameter is read.
		case "addlocalevent": state.localEvents++; return ok(new JSONObject());
		case "getstroke": return getStroke(r);
		case "getcanvasdata": return getCanvasData(r);
		case "getbackgroundimage": return getBackgroundImage(r);
		case "getcanvasstartupinfo": return getStartupInfo(r);
		case "existsheart": return existsHeart(r);
		case "addheart": return addHeart(r);
		case "addtag": return tag(r, true);
		case "removetag": return tag(r, false);
		case "postreport": return postReport(r);
		case "listentry": return listEntry(r);
		case "createentry": return createEntry(r);
		case "deleteentry": return deleteEntry(r);
		case "listnotice": return listNotice(r);
		case "checknotice": return checkNotice(r);
		case "readnotice": return readNotice(r);
		case "getnotice": return getBanner(r);
		case "getnews": return getNews();
		case "tweetanim": return tweetAnim(r);
		// result is 1 only when the ticket is a key of clipTickets; nothing is consumed, so a
		// ticket can be checked any number of times.
		case "verifyticket": return ok(obj("result", state.clipTickets.containsKey(r.get("ticket")) ? 1 : 0));
		case "addblockuser": return block(r);
		case "resetblockusers": return resetBlocks(r);
		case "uploadcanvas": return uploadCanvas(r);
		case "uploadtocreatubbles": return uploadToCreatubbles(r);
		// An unknown name gets a plain-text 404, not a JSON status.
		default: return Reply.text(404, "no such api");
		}
	}

	// ---- accounts

	private Reply verify(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		JSONObject account = account(me);
		put(account, "token", me.token);
		// Unlike ok(), account sits at the top level next to response_status and carries the
		// token, while result_data stays empty.
		return Reply.json(obj("response_status", "Success", "account", account, "result_data", new JSONObject()));
	}

	private Reply getProfile(Request r) {
		User user = state.userById(r.get("twitter_id"));
		if (user == null) return status("NotFound");
		return ok(obj("account", account(user)));
	}

	private Reply logout(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		// The user stays in usersById, so profiles and canvases still show them after the token is
		// dropped.
		state.usersByToken.remove(me.token);
		me.token = null;
		return ok(new JSONObject());
	}

	private Reply unsubscribe(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		// Removes the user from both maps and from every other user's friend and follower sets.
		// Canvases they own stay; canvasJson then finds no owner and leaves the owner's names out.
		state.usersByToken.remove(me.token);
		state.usersById.remove(me.twitterId);
		for (User other : state.usersById.values()) {
			other.friends.remove(me.twitterId);
			other.followers.remove(me.twitterId);
		}
		return ok(new JSONObject());
	}

	private Reply setDeviceToken(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		// A missing device_token is not an error here, unlike adddevice, which answers
		// InvalidParameter.
		if (r.get("device_token") != null) {
			me.deviceToken = r.get("device_token");
			state.deviceTokens.add(me.deviceToken);
		}
		return ok(new JSONObject());
	}

	private Reply addDevice(Request r) {
		if (r.get("device_token") == null) return status("InvalidParameter");
		state.deviceTokens.add(r.get("device_token"));
		return ok(new JSONObject());
	}

	private Reply listUsers(Request r, boolean friends) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		// total counts every id in the set, but rows whose user no longer exists are skipped. A
		// page can therefore hold fewer rows than the limit.
		List<String> ids = new ArrayList<String>(friends ? me.friends : me.followers);
		JSONArray list = new JSONArray();
		for (String id : page(ids, r.num("offset", 0), r.num("limit", 100))) {
			User user = state.userById(id);
			// Each row is a three-element array: id, name, icon URL.
			if (user != null) list.put(new JSONArray().put(user.twitterId).put(user.name).put(user.iconUrl));
		}
		return ok(obj("total", ids.size(), "twitter_ids", list));
	}

	private Reply follow(Request r, boolean add) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		User other = state.userById(r.get("twitter_id"));
		// Following oneself is refused with NotFound, the same status as an unknown id.
		if (other == null || other == me) return status("NotFound");
		if (add) {
			// add returns false when already followed, so a repeat neither touches the other's
			// followers nor sends a second notice.
			if (me.friends.add(other.twitterId)) {
				other.followers.add(me.twitterId);
				notice(other, NOTICE_FOLLOW, me, null, me.name + " followed you");
			}
		} else {
			// Unfollowing sends no notice and succeeds even when there was no follow.
			me.friends.remove(other.twitterId);
			other.followers.remove(me.twitterId);
		}
		return ok(new JSONObject());
	}

	private Reply block(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		// The target must exist, but nothing stops a user blocking themselves or blocking the same
		// id twice; blocks is a set, so a repeat changes nothing.
		if (state.userById(r.get("twitter_id")) == null) return status("NotFound");
		me.blocks.add(r.get("twitter_id"));
		return ok(new JSONObject());
	}

	private Reply resetBlocks(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		me.blocks.clear();
		return ok(new JSONObject());
	}

	/**
	 * Totals cover only canvases the user owns. Each call scans all canvases once, and bestRank
	 * runs three more full scans and sorts.
	 */
	JSONObject account(User user) {
		int strokes = 0;
		int hearts = 0;
		for (Canvas canvas : state.canvases.values()) {
			if (user.twitterId.equals(canvas.ownerId)) {
				strokes += canvas.strokes.size();
				hearts += canvas.hearts.size();
			}
		}
		return obj("twitter_id", user.twitterId, "twitter_full_name", user.name,
				"twitter_screen_name", user.screenName, "twitter_profile_image_url", user.iconUrl,
				"twitter_description", "@" + user.screenName + " on the stand-in server",
				"kakooyo_follow_num", user.friends.size(), "kakooyo_follower_num", user.followers.size(),
				"total_stroke_num", strokes, "total_gain_heart_num", hearts,
				"best_ranking_daily", bestRank(user, "DAILY"), "best_ranking_weekly", bestRank(user, "WEEKLY"),
				"best_ranking_monthly", bestRank(user, "MONTHLY"));
	}

	/**
	 * The rank is the 1-based position among canvases created in the current day, week or month.
	 * Being second in the list gives 2.
	 */
	private int bestRank(User user, String type) {
		long[] window = window(type, null);
		List<Canvas> ranked = ranking(window[0], window[1]);
		for (int i = 0; i < ranked.size(); i++) {
			if (user.twitterId.equals(ranked.get(i).ownerId)) return i + 1;
		}
		// The app reads 9999 as no rank.
		return 9999;
	}

	// ---- canvases

	private Reply createCanvas(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		String title = r.get("title");
		if (title == null || title.trim().isEmpty()) {
			// A blank title gets its own status and message, built directly rather than through
			// status().
			return Reply.json(obj("response_status", "InternalServerError", "message", "The title is empty."));
		}
		Canvas canvas = state.newCanvas();
		canvas.title = title;
		canvas.ownerId = me.twitterId;
		// pmax is at least 1 and wmax at least 0. A missing or non-positive timelimit becomes 120
		// minutes, so endsAt is createdAt + 7,200,000 ms. The L suffix keeps that product in long
		// arithmetic.
		canvas.pmax = Math.max(1, r.num("pmax", 1));
		canvas.wmax = Math.max(0, r.num("wmax", 0));
		canvas.timeLimitMin = r.num("timelimit", 0) > 0 ? r.num("timelimit", 0) : 120;
		canvas.endsAt = canvas.createdAt + canvas.timeLimitMin * 60000L;
		canvas.tweet = r.num("tweet", 0) != 0;
		canvas.mutualFollowOnly = r.num("mutual_follow_canvas", 0) != 0;
		// Repeated or empty tags are dropped; the creator becomes the owner of each tag kept.
		for (String tag : r.all("tags[]")) {
			if (!tag.isEmpty() && !canvas.tags.contains(tag)) {
				canvas.tags.add(tag);
				canvas.tagOwners.put(tag, me.twitterId);
			}
		}
		// The owner counts as joined from the start.
		canvas.joined.add(me.twitterId);
		return ok(obj("canvas", canvasJson(canvas, me)));
	}

	private Reply joinCanvas(Request r) {
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		// A finished canvas refuses everyone, including users who already joined.
		if (!canvas.isLive(System.currentTimeMillis())) return status("CanvasFinished");
		User me = state.userByToken(r.get("token"));
		// A signed-out caller, or one already joined, gets Success with no change. Only a new
		// joiner faces the block and mutual-follow checks.
		if (me != null && !canvas.joined.contains(me.twitterId)) {
			User owner = state.userById(canvas.ownerId);
			if (owner != null && owner.blocks.contains(me.twitterId)) return status("Blocked");
			// When the owner no longer exists, mutual returns false, so a mutual-only canvas
			// refuses all new joiners.
			if (canvas.mutualFollowOnly && !mutual(me, owner)) return status("NotMutualFollow");
			canvas.joined.add(me.twitterId);
		}
		return ok(new JSONObject());
	}

	private Reply deleteCanvas(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		// Only the owner may delete; the canvas's strokes, hearts and entries go with it.
		if (!me.twitterId.equals(canvas.ownerId)) return status("Forbidden");
		state.canvases.remove(canvas.id);
		return ok(new JSONObject());
	}

	private Reply viewCanvas(Request r) {
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		// Counts every call, with no check on who views or how often.
		canvas.views++;
		return ok(new JSONObject());
	}

	private Reply listCanvas(Request r) {
		User viewer = state.userByToken(r.get("token"));
		User joiner = state.userByToken(r.get("join_token"));
		String online = r.get("online");
		String word = r.decoded("word");
		String screenName = r.decoded("screen_name");
		String ownerId = r.decoded("twitter_id");
		String canvasId = r.get("canvas_id");
		long now = System.currentTimeMillis();
		List<Canvas> found = new ArrayList<Canvas>();
		for (Canvas canvas : state.canvases.values()) {
			User owner = state.userById(canvas.ownerId);
			// Each filter applies only when its parameter is present. online "1" keeps live
			// canvases and "0" finished ones; an unreadable value parses to -1 and matches none.
			if (online != null && (canvas.isLive(now) ? 1 : 0) != parse(online, -1)) continue;
			if (canvasId != null && !canvasId.equals(String.valueOf(canvas.id))) continue;
			if (ownerId != null && !ownerId.equals(canvas.ownerId)) continue;
			if (screenName != null && (owner == null || !screenName.equals(owner.screenName))) continue;
			// A join_token that names no user filters out every canvas, rather than being ignored.
			if (r.get("join_token") != null && (joiner == null || !canvas.joined.contains(joiner.twitterId))) continue;
			// word matches a substring of the title but only a whole tag.
			if (word != null && !canvas.title.contains(word) && !canvas.tags.contains(word)) continue;
			found.add(canvas);
		}
		// Any order other than "newly_a" reverses the map's iteration order.
		if (!"newly_a".equals(r.get("order"))) Collections.reverse(found);
		return canvasList(found, r, viewer, new JSONObject());
	}

	private Reply getRanking(Request r) {
		String type = r.get("type");
		// Only the three window types are accepted; window itself would treat any other as a day.
		if (!"DAILY".equals(type) && !"WEEKLY".equals(type) && !"MONTHLY".equals(type)) {
			return status("InvalidParameter");
		}
		long[] window = window(type, r.get("target"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// prev_ranking_date is one millisecond before the start, which is the previous day.
		// aggregate_end_date is one second before the exclusive end, so a weekly window runs from
		// Monday 00:00:00 to Sunday 23:59:59.
		JSONObject dates = obj("prev_ranking_date", day.format(new Date(window[0] - 1)),
				"aggregate_start_date", date(window[0]), "aggregate_end_date", date(window[1] - 1000));
		// next_ranking_date appears only once the window has ended, which happens only for a past
		// target.
		if (window[1] <= System.currentTimeMillis()) put(dates, "next_ranking_date", day.format(new Date(window[1])));
		return canvasList(ranking(window[0], window[1]), r, state.userByToken(r.get("token")), dates);
	}

	private Reply canvasList(List<Canvas> canvases, Request r, User viewer, JSONObject data) {
		JSONArray list = new JSONArray();
		for (Canvas canvas : page(canvases, r.num("offset", 0), r.num("limit", 20))) {
			list.put(canvasJson(canvas, viewer));
		}
		// total is the count before paging, so the app can tell how many pages there are.
		put(data, "total", canvases.size());
		put(data, "canvases", list);
		return ok(data);
	}

	/** Canvases created in [start, end), most hearts first, then most strokes. */
	private List<Canvas> ranking(long start, long end) {
		List<Canvas> ranked = new ArrayList<Canvas>();
		for (Canvas canvas : state.canvases.values()) {
			if (canvas.createdAt >= start && canvas.createdAt < end) ranked.add(canvas);
		}
		// Subtracting sizes cannot overflow, since both are non-negative counts. Ties fall to the
		// lower id, so equal canvases keep the same order on every call.
		ranked.sort((a, b) -> a.hearts.size() != b.hearts.size() ? b.hearts.size() - a.hearts.size()
				: a.strokes.size() != b.strokes.size() ? b.strokes.size() - a.strokes.size() : a.id - b.id);
		return ranked;
	}

	/** The day, week (from Monday) or month holding target ("yyyy-MM-dd", default today). */
	static long[] window(String type, String target) {
		// Starts from now in the default time zone.
		Calendar calendar = Calendar.getInstance();
		if (target != null) {
			try {
				// SimpleDateFormat is lenient by default, so an out-of-range month or day rolls
				// forward instead of failing.
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(target));
			} catch (java.text.ParseException e) {
				// an unreadable target means today
			}
		}
		// Truncates to local midnight before the day, week or month is chosen.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if ("WEEKLY".equals(type)) {
			while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) calendar.add(Calendar.DATE, -1);
		} else if ("MONTHLY".equals(type)) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		long start = calendar.getTimeInMillis();
		// The end is exclusive: seven days, one month or one day after start. Any other type,
		// including null, gets one day.
		if ("WEEKLY".equals(type)) {
			calendar.add(Calendar.DATE, 7);
		} else if ("MONTHLY".equals(type)) {
			calendar.add(Calendar.MONTH, 1);
		} else {
			calendar.add(Calendar.DATE, 1);
		}
		return new long[] { start, calendar.getTimeInMillis() };
	}

	/** One canvas as CanvasInfo.fromJson reads it, seen by viewer (null when signed out). */
	JSONObject canvasJson(Canvas canvas, User viewer) {
		User owner = state.userById(canvas.ownerId);
		boolean live = canvas.isLive(System.currentTimeMillis());
		// Players are the joined ids, then drawers not already listed, in insertion order with no
		// repeats.
		Set<String> playerIds = new LinkedHashSet<String>(canvas.joined);
		playerIds.addAll(canvas.drawers);
		Set<String> drawing = new LinkedHashSet<String>();
		int watchers = 0;
		// A member with role 1 is drawing; every other role counts as a watcher.
		for (ServerState.Member member : canvas.members) {
			if (member.role == 1) drawing.add(member.twitterId);
			else watchers++;
		}
		JSONObject players = obj("count", 0);
		int count = 0;
		// Ids with no user are skipped before count grows, so the keys stay consecutive as p1 to
		// pN. The count put after the loop replaces the 0 put first.
		for (String id : playerIds) {
			User user = state.userById(id);
			if (user == null) continue;
			count++;
			put(players, "p" + count, new JSONArray().put(drawing.contains(id) ? 1 : 0).put(user.name).put(user.iconUrl).put(id));
		}
		put(players, "count", count);
		JSONObject tags = obj("count", canvas.tags.size());
		for (int i = 0; i < canvas.tags.size(); i++) {
			String tag = canvas.tags.get(i);
			// Each tagN is an array of the tag's owner id and the tag.
			put(tags, "tag" + (i + 1), new JSONArray().put(canvas.tagOwners.get(tag)).put(tag));
		}
		// For a finished canvas the current player and watcher counts are sent as 0. When the
		// owner is gone, obj leaves out the null names.
		return obj("id", String.valueOf(canvas.id), "ws_server", state.wsHost, "online", live ? 1 : 0,
				"title", canvas.title, "pmax", canvas.pmax, "wmax", canvas.wmax,
				"current_player_num", live ? drawing.size() : 0, "current_watcher_num", live ? watchers : 0,
				"total_watcher_num", canvas.views, "created_at", date(canvas.createdAt), "finished_at", date(canvas.endsAt),
				"thumbnail_url", state.url("/image/thumb/" + canvas.id + ".png"), "stroke_num", canvas.strokes.size(),
				"thumb_stroke_num", 0, "total_heart_num", canvas.hearts.size(), "enable", 1,
				"type_id", 0, "type", 0, "time_limit", canvas.longestMinutes(),
				"twitter_id", canvas.ownerId, "twitter_name", owner == null ? null : owner.name,
				"twitter_screen_name", owner == null ? null : owner.screenName,
				"block_to_canvas_owner", viewer != null && viewer.blocks.contains(canvas.ownerId) ? 1 : 0,
				"blocked_from_canvas_owner", viewer != null && owner != null && owner.blocks.contains(viewer.twitterId) ? 1 : 0,
				"mutual_follow_canvas", canvas.mutualFollowOnly ? 1 : 0,
				"mutual_follow_canvas_owner", mutual(viewer, owner) ? 1 : 0, "players", players, "tags", tags);
	}

	private static boolean mutual(User a, User b) {
		// && binds tighter than ||. A user counts as mutual with themselves, so an owner viewing
		// their own canvas gets 1.
		return a != null && b != null && (a == b || a.friends.contains(b.twitterId) && b.friends.contains(a.twitterId));
	}

	/** 4 header bytes, then one "strk" tag, length and action body per stroke (offset is 1-based). */
	private Reply getStroke(Request r) {
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return Reply.text(404, "no such canvas");
		CanvasSocketServer.Reply frame = new CanvasSocketServer.Reply(CanvasSocketServer.STROKES, CanvasSocketServer.OK);
		// offset is 1-based. With offset 5, limit 16 and 10 strokes, from is 4 and to is min(10,
		// 20) = 10, so strokes 5 to 10 are sent. An offset of 0 or below starts at the first
		// stroke.
		int from = Math.max(0, r.num("offset", 1) - 1);
		int to = Math.min(canvas.strokes.size(), from + Math.max(0, r.num("limit", 16)));
		for (int i = from; i < to; i++) {
			frame.put(CanvasSocketServer.STRK, canvas.strokes.get(i));
		}
		return new Reply(200, "application/octet-stream", frame.out.toByteArray());
	}

	/**
	 * The snapshot a canvas is restored from before its strokes play: none is kept but the empty
	 * canvas at stroke 0 (thumb_stroke_num), sent as the app reads it: a tag, the header JSON
	 * (no sheets), one buffer and no materials.
	 */
	private Reply getCanvasData(Request r) {
		// Only stroke 0 is answered; a missing stroke parameter reads as -1 and gets the 404.
		if (state.canvas(r.get("canvas_id")) == null || r.num("stroke", -1) != 0) return Reply.text(404, "no snapshot kept");
		byte[] header = "{\"root\":{\"sheet_count\":0}}".getBytes(StandardCharsets.UTF_8);
		// The capacity is the header plus four 4-byte ints, so the buffer is exactly full and
		// array() has no slack.
		java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(header.length + 16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		data.putInt(0x54445258).putInt(header.length).put(header).putInt(4).putInt(0);
		return new Reply(200, "application/octet-stream", data.array());
	}

	private Reply getBackgroundImage(Request r) {
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		return ok(obj("background_image", state.url("/image/bg/" + canvas.id + ".png")));
	}

	private Reply getStartupInfo(Request r) {
		// Themes are looked up by the key parameter.
		ServerState.Theme theme = state.themes.get(r.get("key"));
		if (theme == null) return status("NotFound");
		// Two layers: the theme's image underneath, and an empty layer above it marked current.
		JSONArray layers = new JSONArray()
				.put(obj("url", state.url("/image/layer/" + theme.key + ".png"), "opacity", 1, "mode", "normal", "visible", 1, "current", 0))
				.put(obj("opacity", 1, "mode", "normal", "visible", 1, "current", 1));
		return ok(obj("title", theme.title, "entry_num", theme.entryNum, "fix_entry_num", theme.fixEntryNum ? 1 : 0,
				"tags", new JSONArray(theme.tags), "with_tweet", theme.withTweet, "layers", layers,
				"enable_mutual_follow", theme.mutualFollow ? 1 : 0));
	}

	private Reply tweetAnim(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		// A canvas with no strokes gets GifAnimeUncreated.
		return canvas.strokes.isEmpty() ? status("GifAnimeUncreated") : ok(new JSONObject());
	}

	// ---- hearts, tags, comments, reports

	private Reply existsHeart(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		return ok(obj("result", canvas.hearts.contains(me.twitterId) ? 1 : 0));
	}

	private Reply addHeart(Request r) {
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		User me = state.userByToken(r.get("token"));
		// Each signed-out heart gets a fresh random id, so guests can add any number and send no
		// notice.
		if (me == null) {
			canvas.hearts.add("guest:" + UUID.randomUUID());
		} else if (!canvas.hearts.add(me.twitterId)) {
			return status("AlreadyAdded");
		} else if (!me.twitterId.equals(canvas.ownerId)) {
			notice(state.userById(canvas.ownerId), NOTICE_HEART, me, canvas, me.name + " sent a heart to " + canvas.title);
		}
		return ok(new JSONObject());
	}

	private Reply tag(Request r, boolean add) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		Canvas canvas = state.canvas(r.get("canvas_id"));
		String tag = r.get("tag");
		// The canvas is checked before the tag, so an unknown canvas wins over an empty tag.
		if (canvas == null) return status("NotFound");
		if (tag == null || tag.isEmpty()) return status("InvalidParameter");
		if (add) {
			if (canvas.tags.contains(tag)) return status("AlreadyAdded");
			canvas.tags.add(tag);
			canvas.tagOwners.put(tag, me.twitterId);
		} else {
			if (!canvas.tags.contains(tag)) return status("NotFound");
			// A tag can be removed by whoever added it or by the canvas owner.
			if (!me.twitterId.equals(canvas.tagOwners.get(tag)) && !me.twitterId.equals(canvas.ownerId)) {
				return status("Forbidden");
			}
			canvas.tags.remove(tag);
			canvas.tagOwners.remove(tag);
		}
		return ok(new JSONObject());
	}

	private Reply postReport(Request r) {
		User me = state.userByToken(r.get("token"));
		// Reports are kept even when signed out; obj then leaves from out.
		state.reports.add(obj("from", me == null ? null : me.twitterId, "canvas_id", r.get("canvas_id"),
				"twitter_id", r.get("twitter_id"), "type", r.num("type", 0), "body", r.decoded("body")));
		// report_id is the new list size, so the first report gets 1.
		return ok(obj("report_id", state.reports.size()));
	}

	private Reply listEntry(Request r) {
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		List<JSONObject> entries = new ArrayList<JSONObject>(canvas.entries);
		// Entries are stored oldest first; only "newly_d" reverses them, unlike listCanvas, whose
		// default is reversed.
		if ("newly_d".equals(r.get("order"))) Collections.reverse(entries);
		return ok(obj("total", entries.size(), "entries", new JSONArray(page(entries, r.num("offset", 0), r.num("limit", 20)))));
	}

	private Reply createEntry(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		Canvas canvas = state.canvas(r.get("canvas_id"));
		String body = r.decoded("body");
		if (canvas == null) return status("NotFound");
		if (body == null || body.trim().isEmpty()) return status("InvalidParameter");
		// The counter is raised before use, so the first entry id is "1". parent_entry_id is
		// passed on raw and left out when absent.
		JSONObject entry = obj("entry_id", String.valueOf(++state.lastEntryId), "tw_id", me.twitterId, "tw_name", me.name,
				"image_url", me.iconUrl, "created_at", date(System.currentTimeMillis()), "body", body,
				"parent_entry_id", r.get("parent_entry_id"), "enable", 1);
		canvas.entries.add(entry);
		if (!me.twitterId.equals(canvas.ownerId)) {
			// When the owner no longer exists, notice returns without doing anything.
			notice(state.userById(canvas.ownerId), NOTICE_COMMENT, me, canvas, me.name + ": " + body);
		}
		return ok(obj("canvasEntry", entry));
	}

	private Reply deleteEntry(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		Canvas canvas = state.canvas(r.get("canvas_id"));
		if (canvas == null) return status("NotFound");
		// The loop returns right after the removal, so the list is not iterated again after it
		// changes. A missing entry_id equals nothing and ends in NotFound.
		for (JSONObject entry : canvas.entries) {
			if (entry.optString("entry_id").equals(r.get("entry_id"))) {
				if (!me.twitterId.equals(entry.optString("tw_id")) && !me.twitterId.equals(canvas.ownerId)) {
					return status("Forbidden");
				}
				canvas.entries.remove(entry);
				return ok(new JSONObject());
			}
		}
		return status("NotFound");
	}

	// ---- notices, banner, news

	/** A notice as Message2.fromJson reads it, newest first. */
	private void notice(User to, int kind, User from, Canvas canvas, String body) {
		// from must be non-null; every caller passes a signed-in user. A recipient who blocked the
		// sender gets nothing.
		if (to == null || to.blocks.contains(from.twitterId)) return;
		// Inserting at index 0 keeps the newest notice first for listNotice's paging.
		to.notices.add(0, obj("msg_no", kind, "canvas_id", canvas == null ? null : String.valueOf(canvas.id),
				"created_at", date(System.currentTimeMillis()), "body", body,
				"from_account", obj("twitter_id", from.twitterId, "twitter_profile_image_url", from.iconUrl)));
		to.hasUnreadNotice = true;
	}

	private Reply listNotice(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		List<JSONObject> notices = page(me.notices, r.num("offset", 0), r.num("limit", 20));
		return ok(obj("total", me.notices.size(), "notices", new JSONArray(notices)));
	}

	private Reply checkNotice(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		return ok(obj("has_notice", me.hasUnreadNotice ? 1 : 0));
	}

	private Reply readNotice(Request r) {
		User me = state.userByToken(r.get("token"));
		if (me == null) return status("InvalidToken");
		// Clears only the flag; the notices stay listed.
		me.hasUnreadNotice = false;
		return ok(new JSONObject());
	}

	/** The banner page for type 1 (online) or 2 (local), while there is a theme to offer. */
	private Reply getBanner(Request r) {
		int type = r.num("type", 1);
		// With no theme, or a type other than 1 or 2, the reply is Success with empty data.
		if (state.themes.isEmpty() || type < 1 || type > 2) return ok(new JSONObject());
		return ok(obj("url", state.url("/banner/" + type), "height", 60));
	}

	private Reply getNews() {
		String id = null;
		// Takes the last key in the map's iteration order.
		for (String key : state.news.keySet()) id = key;
		if (id == null) return ok(new JSONObject());
		return ok(obj("id", id, "url", state.url("/news/" + id), "title", state.news.get(id)));
	}

	// ---- multipart uploads

	private Reply uploadCanvas(Request r) {
		// The ticket maps to a user. Failures answer Success with result 0, not an error status.
		String user = state.clipTickets.get(r.get("ticket"));
		byte[] meta = r.files.get("meta");
		if (user == null || meta == null) return ok(obj("result", 0));
		JSONObject upload;
		try {
			upload = new JSONObject(new String(meta, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return ok(obj("result", 0));
		}
		JSONArray layers = upload.optJSONArray("layers");
		for (int i = 0; layers != null && i < layers.length(); i++) {
			String file = layers.optJSONObject(i) == null ? "" : layers.optJSONObject(i).optString("file");
			// Each layer's file, with ".png" removed, must name an uploaded file part;
			// "layer1.png" needs a part called "layer1". A layer with no file needs a part named
			// "".
			if (!r.files.containsKey(file.replace(".png", ""))) return ok(obj("result", 0));
		}
		put(upload, "user", user);
		state.clipUploads.add(upload);
		return ok(obj("result", 1, "upload_id", state.clipUploads.size()));
	}

	private Reply uploadToCreatubbles(Request r) {
		byte[] image = r.files.get("image");
		if (image == null || image.length == 0) return ok(obj("result", 0));
		// A random UUID with its dashes removed gives a 32-character hex hash.
		String hash = UUID.randomUUID().toString().replace("-", "");
		String title = r.decoded("title");
		state.creatubbles.put(hash, title == null ? "" : title);
		return ok(obj("result", 1, "hash", hash));
	}

	// ---- helpers

	private static Reply ok(JSONObject data) {
		return Reply.json(obj("response_status", "Success", "result_data", data));
	}

	private static boolean older(String version, String min) {
		String[] a = version.split("\\."), b = min.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Parts compare as numbers and a missing part counts as 0. So "1.2" and "1.2.0" are
			// equal and give false, while "1.2" against "1.10" gives true.
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	private static Reply status(String status) {
		return Reply.json(obj("response_status", status));
	}

	/** The date form the app parses: "EEE, dd MMM yyyy HH:mm:ss Z" in English. */
	static String date(long millis) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the default
		// time zone, which Z writes as an offset.
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(millis));
	}

	static <T> List<T> page(List<T> all, int offset, int limit) {
		// Offsets are clamped into the list. With size 10, offset 8 and limit 5, the page is
		// indexes 8 and 9. An offset past the end or a negative limit gives an empty page. The
		// copy detaches the result from the source list.
		int from = Math.min(Math.max(0, offset), all.size());
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + Math.max(0, limit))));
	}

	static int parse(String text, int fallback) {
		try {
			// A null text throws NullPointerException here, which the catch turns into the
			// fallback.
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** A JSON object from name, value pairs; a null value leaves its name out. */
	static JSONObject obj(Object... pairs) {
		JSONObject json = new JSONObject();
		// pairs must alternate a String name and a value; an odd count throws.
		for (int i = 0; i < pairs.length; i += 2) put(json, (String) pairs[i], pairs[i + 1]);
		return json;
	}

	static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			// org.json's checked JSONException, which put throws for example on a NaN double,
			// becomes unchecked, so handle answers 500.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * One request's parameters: the query string, then a form body or the fields and files of a
	 * multipart body. Values stay as sent; the app encodes only some of them (see decoded).
	 */
	static class Request {
		final String method;
		/**
		 * Each name keeps all its values in arrival order: query first, then body. get therefore
		 * prefers the query's value when both send the same name.
		 */
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		private Request(String method) {
			this.method = method;
		}

		static Request read(HttpExchange exchange) throws IOException {
			Request request = new Request(exchange.getRequestMethod());
			request.addForm(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
				// The boundary is all text after "boundary=" in the header.
				request.addMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim());
			} else if (body.length > 0) {
				// Any body that is not multipart is parsed as a url-encoded form, whatever its
				// content type.
				request.addForm(new String(body, StandardCharsets.UTF_8));
			}
			return request;
		}

		String get(String name) {
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}

		List<String> all(String name) {
			List<String> values = params.get(name);
			// An absent name gives a fresh empty list; a present one gives the stored list itself.
			return values == null ? new ArrayList<String>() : values;
		}

		/** A value the app url-encodes; one that does not decode is taken as it is. */
		String decoded(String name) {
			String value = get(name);
			try {
				// URLDecoder also turns '+' into a space. A broken % escape throws
				// IllegalArgumentException, and the raw value is returned.
				return value == null ? null : URLDecoder.decode(value, "UTF-8");
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				return value;
			}
		}

		int num(String name, int fallback) {
			String value = get(name);
			return value == null ? fallback : parse(value, fallback);
		}

		private void add(String name, String value) {
			List<String> values = params.get(name);
			if (values == null) params.put(name, values = new ArrayList<String>());
			values.add(value);
		}

		private void addForm(String form) {
			if (form == null) return;
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 drops pairs with no '=' or an empty name. Values are kept undecoded, and
				// "a=" gives an empty string.
				if (eq > 0) add(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}

		/** Parts between "--boundary" lines; the app ends its bodies with a plain "--boundary". */
		private void addMultipart(byte[] body, String boundary) {
			// ISO-8859-1 maps each char to one byte, so boundary and header bytes match one for
			// one.
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length;
				int next = indexOf(body, delimiter, start);
				// The last delimiter has no following one, so the loop ends there; anything after
				// it is never read.
				if (next < 0) break;
				// The CRLF after a delimiter and the CRLF before the next are dropped, so content
				// holds only the part's own bytes.
				if (body.length > start + 1 && body[start] == '\r' && body[start + 1] == '\n') start += 2;
				int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
				int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				// The blank line ends a part's headers; when it lies beyond this part, the part is
				// skipped.
				if (split >= 0 && split < end) {
					String headers = new String(body, start, split - start, StandardCharsets.ISO_8859_1);
					byte[] content = java.util.Arrays.copyOfRange(body, split + 4, end);
					String name = headerValue(headers, "name");
					// A part with a filename keeps its raw bytes in files, and a later part with
					// the same name replaces it. Other parts become text parameters.
					if (name != null && headerValue(headers, "filename") != null) {
						files.put(name, content);
					} else if (name != null) {
						add(name, new String(content, StandardCharsets.UTF_8));
					}
				}
				at = next;
			}
		}

		private static String headerValue(String headers, String key) {
			// The leading "; " means a search for name does not match inside filename.
			String marker = "; " + key + "=\"";
			int from = headers.indexOf(marker);
			if (from < 0) return null;
			from += marker.length();
			int to = headers.indexOf('"', from);
			return to < 0 ? null : headers.substring(from, to);
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) continue outer;
				}
				return i;
			}
			return -1;
		}
	}

	/** One response: HTTP status, content type and body. */
	static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply json(JSONObject json) {
			return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Reply html(String html) {
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(int code, String text) {
			return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		void send(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			// A length of -1 tells HttpExchange there is no body; otherwise the exact length is
			// sent first.
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		}
	}
}
