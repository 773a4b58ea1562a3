/*
 * Stand-in for the app's own server (not the real service): the state it keeps in memory, shared
 * by the HTTPS API (ApiServer) and the canvas WebSocket (CanvasSocketServer).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ServerState {
	/** host:port of the HTTPS API and pages, and of the WebSocket, as clients reach them. */
	public String apiHost;
	public String wsHost;

	public final Map<String, User> usersById = new LinkedHashMap<String, User>();
	public final Map<String, User> usersByToken = new LinkedHashMap<String, User>();
	public final Map<Integer, Canvas> canvases = new LinkedHashMap<Integer, Canvas>();
	private int lastCanvasId;

	/** Canvas themes the banner page offers; getcanvasstartupinfo answers for their keys. */
	public final Map<String, Theme> themes = new LinkedHashMap<String, Theme>();
	/** News items, id → title; getnews answers the last one. */
	public final Map<String, String> news = new LinkedHashMap<String, String>();
	/** Tickets the Clip sign-in page handed out: ticket → user name. */
	public final Map<String, String> clipTickets = new LinkedHashMap<String, String>();
	/** meta.json of each canvas uploaded with a ticket (api/uploadcanvas). */
	public final List<JSONObject> clipUploads = new ArrayList<JSONObject>();
	/** Images sent to api/uploadtocreatubbles: hash → title. */
	public final Map<String, String> creatubbles = new LinkedHashMap<String, String>();
	/** One-time tokens the upload page hands out, and the images posted with them. */
	public final Set<String> uploadTokens = new LinkedHashSet<String>();
	public final List<byte[]> uploadedImages = new ArrayList<byte[]>();
	public final Set<String> deviceTokens = new LinkedHashSet<String>();
	public final List<JSONObject> reports = new ArrayList<JSONObject>();
	public int localEvents;
	/** The oldest app version (versionName, dotted numbers) the API serves; older clients are answered InvalidClientVersion. */
	public String minClientVersion;
	public int lastEntryId;

	public static class Theme {
		public String key;
		public String title;
		public final List<String> tags = new ArrayList<String>();
		public int entryNum;
		public boolean fixEntryNum;
		public boolean withTweet;
		public boolean mutualFollow;
	}

	public ServerState() {
		Theme theme = new Theme();
		theme.key = "theme1";
		theme.title = "Draw together";
		theme.tags.add("together");
		theme.entryNum = 4;
		themes.put(theme.key, theme);
		news.put("1", "The stand-in server is running");
	}

	public static class User {
		public String twitterId;
		public String name;
		public String screenName;
		public String iconUrl;
		public String token;
		public String secret;
		public String deviceToken;
		public final Set<String> friends = new LinkedHashSet<String>();
		public final Set<String> followers = new LinkedHashSet<String>();
		public final Set<String> blocks = new LinkedHashSet<String>();
		public final List<JSONObject> notices = new ArrayList<JSONObject>();
		public boolean hasUnreadNotice;
	}

	/** The longest a canvas may last with its extensions, in minutes, unless it was made longer. */
	public static final int MAX_MINUTES = 120;

	public static class Canvas {
		public int id;
		public String title;
		public String ownerId;
		public int pmax;
		public int wmax;
		public int timeLimitMin;
		public long createdAt;
		public long endsAt;
		public boolean tweet;
		public boolean mutualFollowOnly;
		public final List<String> tags = new ArrayList<String>();
		public final Set<String> hearts = new LinkedHashSet<String>();
		public final List<JSONObject> entries = new ArrayList<JSONObject>();
		/** Stroke actions in the order they were sent, as the socket carried them. */
		public final List<byte[]> strokes = new ArrayList<byte[]>();
		/** Chat comments in the order they were sent. */
		public final List<JSONObject> chats = new ArrayList<JSONObject>();
		public int views;
		/** Everyone who has joined the socket to draw, in order; each draws on sheet (layer) index + 1. */
		public final List<String> drawers = new ArrayList<String>();
		/** Who is on the canvas socket now. */
		public final List<Member> members = new ArrayList<Member>();
		/** Who joined through api/joincanvas, in order. */
		public final Set<String> joined = new LinkedHashSet<String>();
		/** Who added each tag: tag → twitter id. */
		public final Map<String, String> tagOwners = new LinkedHashMap<String, String>();

		public boolean isLive(long now) {
			return now < endsAt;
		}

		/** The longest this canvas may last with its extensions (time_limit), in minutes. */
		public int longestMinutes() {
			return Math.max(timeLimitMin, MAX_MINUTES);
		}
	}

	/** One live connection to a canvas socket: role 1 draws, 2 watches. */
	public static class Member {
		public String twitterId;
		public String name;
		public int role;
		public int layer;
	}

	/** An address on the stand-in's HTTPS side, as clients reach it. */
	public String url(String path) {
		return "https://" + apiHost + path;
	}

	public synchronized Canvas newCanvas() {
		Canvas canvas = new Canvas();
		canvas.id = ++lastCanvasId;
		canvas.createdAt = System.currentTimeMillis();
		canvases.put(canvas.id, canvas);
		return canvas;
	}

	public synchronized Canvas canvas(String id) {
		try {
			return canvases.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public synchronized User userByToken(String token) {
		return token == null ? null : usersByToken.get(token);
	}

	public synchronized User userById(String twitterId) {
		return twitterId == null ? null : usersById.get(twitterId);
	}

	/** A user signed in through the stand-in's sign-in page, kept under a fresh token. */
	public synchronized User signIn(String screenName) {
		User user = null;
		for (User u : usersById.values()) {
			if (u.screenName.equals(screenName)) user = u;
		}
		if (user == null) {
			user = new User();
			user.twitterId = String.valueOf(1000 + usersById.size() + 1);
			user.screenName = screenName;
			user.name = screenName;
			user.iconUrl = url("/image/icon/" + user.twitterId + ".png");
			usersById.put(user.twitterId, user);
		}
		if (user.token != null) usersByToken.remove(user.token);
		user.token = java.util.UUID.randomUUID().toString();
		user.secret = java.util.UUID.randomUUID().toString();
		usersByToken.put(user.token, user);
		return user;
	}
}
