/*
 * Stand-in for the app's own server (not the real service): the canvas WebSocket, wss on this
 * machine, path /canvas/ws. Binary frames: 01 <func> 01 <status>, then fields as int tag, int
 * length and value (ints little-endian, tags four ASCII letters read as an int). Strokes, chats and
 * who is on each canvas live in ServerState; every reply is worked out from them.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class CanvasSocketServer extends WebSocketServer {
	// Requests from the app, each answered (if at all) under the same func.
	static final int JOIN = 0x02, ACTION = 0x03, INFO = 0x05, STROKES = 0x06, END = 0x0a, CHAT = 0x0c,
			CHAT_LOG = 0x0e, EXTEND = 0x0f, PING = 0x11, BLOCK = 0x13;
	// Pushes: a stroke from another member, members came or went, a new comment, pong, blocked.
	private static final int STROKE = 4, MEMBERS = 11, COMMENT = 13, PONG = 18, BLOCKED = 19;

	static final int CVID = tag("cvid"), UUID = tag("uuid"), TYPE = tag("type"), PMAX = tag("pmax"),
			WMAX = tag("wmax"), NAME = tag("name"), STRK = tag("strk"), CMNT = tag("cmnt"), OFST = tag("ofst"),
			LIMT = tag("limt"), MINS = tag("mins"), TWID = tag("twid"), ECHK = tag("echk"), STRN = tag("strn"),
			NUMS = tag("nums"), NUMC = tag("numc"), PNUM = tag("pnum"), WNUM = tag("wnum"), LAYR = tag("layr"),
			RESM = tag("resm");

	// Join answers: the app reads 21 as full, 22 and 23 as a block; anything else as a failure.
	static final int OK = 0, UNAVAILABLE = 1, FULL = 21, BLOCKED_BY_OWNER = 22, BLOCKS_OWNER = 23;

	private static final int DRAW = 1, WATCH = 2;

	private final ServerState state;
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;

	/** Where a connection sits once it has joined. */
	private static class Seat {
		final ServerState.Canvas canvas;
		final ServerState.Member member;

		Seat(ServerState.Canvas canvas, ServerState.Member member) {
			this.canvas = canvas;
			this.member = member;
		}
	}

	public CanvasSocketServer(ServerState state, int port, SSLContext ssl) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.state = state;
		setReuseAddr(true);
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
	}

	/** Returns once the port is bound. */
	@Override
	public void start() {
		super.start();
		try {
			started.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (startError != null) {
			throw new IllegalStateException("canvas socket did not start", startError);
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
			throws InvalidDataException {
		String path = request.getResourceDescriptor().split("\\?")[0];
		if (!"/canvas/ws".equals(path)) {
			throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no socket at " + path);
		}
		return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		synchronized (state) {
			leave(conn);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		// The protocol is binary only.
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		message.order(ByteOrder.LITTLE_ENDIAN);
		if (message.remaining() < 4) {
			return;
		}
		message.get();
		int func = message.get() & 0xff;
		message.get();
		message.get();
		Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
		while (message.remaining() >= 8) {
			int tag = message.getInt();
			int len = message.getInt();
			if (tag == ECHK || len < 0 || len > message.remaining()) {
				break;
			}
			byte[] value = new byte[len];
			message.get(value);
			fields.put(tag, value);
		}
		synchronized (state) {
			try {
				handle(conn, func, fields);
			} catch (JSONException e) {
				// Only non-finite numbers fail, and none are put.
			}
		}
	}

	private void handle(WebSocket conn, int func, Map<Integer, byte[]> fields) throws JSONException {
		Seat seat = conn.getAttachment();
		switch (func) {
		case JOIN: join(conn, fields); break;
		case ACTION: if (seat != null) action(conn, seat, fields); break;
		case INFO: info(conn, seat); break;
		case STROKES: strokes(conn, seat, fields); break;
		case END: if (seat != null) end(seat); break;
		case CHAT: if (seat != null) chat(seat, fields); break;
		case CHAT_LOG: chatLog(conn, seat, fields); break;
		case EXTEND: if (seat != null) extend(seat, fields); break;
		case PING: send(conn, new Reply(PONG, OK)); break;
		case BLOCK: if (seat != null) block(seat, fields); break;
		default: break;
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			// The server itself failed, e.g. the port is taken.
			startError = ex;
			started.countDown();
		}
	}

	private void join(WebSocket conn, Map<Integer, byte[]> fields) {
		leave(conn);
		ServerState.Canvas canvas = fields.containsKey(CVID) ? state.canvases.get(number(fields.get(CVID))) : null;
		int role = number(fields.get(TYPE)) == DRAW ? DRAW : WATCH;
		String uuid = string(fields.get(UUID));
		String name = string(fields.get(NAME));
		int limit = role == DRAW ? (canvas != null && canvas.pmax > 0 ? canvas.pmax : number(fields.get(PMAX)))
				: (canvas != null && canvas.wmax > 0 ? canvas.wmax : number(fields.get(WMAX)));
		int status;
		if (canvas == null || !canvas.isLive(System.currentTimeMillis())) {
			status = UNAVAILABLE;
		} else if (blocks(canvas.ownerId, uuid)) {
			status = BLOCKED_BY_OWNER;
		} else if (blocks(uuid, canvas.ownerId)) {
			status = BLOCKS_OWNER;
		} else if (limit > 0 && count(canvas, role) >= limit) {
			status = FULL;
		} else {
			status = OK;
		}
		Reply reply = new Reply(JOIN, status);
		if (status == OK) {
			ServerState.Member member = new ServerState.Member();
			member.twitterId = uuid;
			member.name = name;
			member.role = role;
			if (role == DRAW) {
				// A drawer who comes back gets the same sheet and is told it resumes.
				String key = uuid != null ? uuid : name;
				int index = key == null ? -1 : canvas.drawers.indexOf(key);
				boolean resume = index >= 0;
				if (!resume) {
					canvas.drawers.add(key);
					index = canvas.drawers.size() - 1;
				}
				member.layer = index + 1;
				reply.put(LAYR, member.layer).put(RESM, resume ? 1 : 0);
			}
			canvas.members.add(member);
			conn.setAttachment(new Seat(canvas, member));
			pushMembers(canvas, conn);
		}
		send(conn, reply);
	}

	private void action(WebSocket conn, Seat seat, Map<Integer, byte[]> fields) {
		// The action packet's own length prefix is the field's length: the value is the body
		// (type, sheet, ..., extra).
		byte[] body = fields.get(STRK);
		if (body == null) {
			return;
		}
		ServerState.Canvas canvas = seat.canvas;
		canvas.strokes.add(body);
		Reply push = new Reply(STROKE, OK).put(STRN, canvas.strokes.size() - 1).put(NUMS, canvas.strokes.size())
				.put(STRK, body);
		sendToCanvas(canvas, push, conn);
	}

	private void info(WebSocket conn, Seat seat) {
		if (seat == null) {
			send(conn, new Reply(INFO, UNAVAILABLE));
			return;
		}
		ServerState.Canvas canvas = seat.canvas;
		send(conn, new Reply(INFO, OK).put(NUMS, canvas.strokes.size()).put(NUMC, canvas.chats.size())
				.put(PNUM, count(canvas, DRAW)).put(WNUM, count(canvas, WATCH)));
	}

	private void strokes(WebSocket conn, Seat seat, Map<Integer, byte[]> fields) {
		if (seat == null) {
			send(conn, new Reply(STROKES, UNAVAILABLE));
			return;
		}
		ServerState.Canvas canvas = seat.canvas;
		int size = canvas.strokes.size();
		int from = Math.min(Math.max(number(fields.get(OFST)), 0), size);
		int to = Math.min(size, from + Math.max(number(fields.get(LIMT)), 0));
		Reply reply = new Reply(STROKES, OK).put(STRN, from).put(NUMS, size);
		for (int i = from; i < to; i++) {
			reply.put(STRK, canvas.strokes.get(i));
		}
		send(conn, reply);
	}

	/** The owner ends the canvas; for anyone else it stays open. */
	private void end(Seat seat) {
		ServerState.Canvas canvas = seat.canvas;
		if (seat.member.twitterId != null && seat.member.twitterId.equals(canvas.ownerId)) {
			canvas.endsAt = Math.min(canvas.endsAt, System.currentTimeMillis());
		}
	}

	private void chat(Seat seat, Map<Integer, byte[]> fields) throws JSONException {
		String text = string(fields.get(CMNT));
		if (text == null) {
			return;
		}
		ServerState.Canvas canvas = seat.canvas;
		ServerState.User user = state.userById(seat.member.twitterId);
		JSONObject comment = new JSONObject();
		comment.put("handle", user != null ? user.name : seat.member.name);
		comment.put("body", text);
		comment.put("icon", user != null ? user.iconUrl : "");
		comment.put("no", canvas.chats.size() + 1);
		comment.put("system", 0);
		comment.put("uuid", seat.member.twitterId != null ? seat.member.twitterId : "");
		canvas.chats.add(comment);
		sendToCanvas(canvas, new Reply(COMMENT, OK).put(CMNT, utf8(comment)), null);
	}

	private void chatLog(WebSocket conn, Seat seat, Map<Integer, byte[]> fields) throws JSONException {
		if (seat == null) {
			send(conn, new Reply(CHAT_LOG, UNAVAILABLE));
			return;
		}
		ServerState.Canvas canvas = seat.canvas;
		int size = canvas.chats.size();
		int from = Math.min(Math.max(number(fields.get(OFST)), 0), size);
		int to = Math.min(size, from + Math.max(number(fields.get(LIMT)), 0));
		JSONObject comments = new JSONObject();
		comments.put("count", to - from);
		for (int i = from; i < to; i++) {
			comments.put("comment" + (i - from), canvas.chats.get(i));
		}
		send(conn, new Reply(CHAT_LOG, OK).put(CMNT, utf8(new JSONObject().put("comments", comments))));
	}

	private void extend(Seat seat, Map<Integer, byte[]> fields) {
		int minutes = number(fields.get(MINS));
		long end = seat.canvas.createdAt + seat.canvas.longestMinutes() * 60000L;
		if (seat.member.role == DRAW && minutes > 0 && seat.canvas.endsAt + minutes * 60000L <= end) {
			seat.canvas.endsAt += minutes * 60000L;
		}
	}

	/** The blocker keeps the block; a blocked member on this canvas is told who blocked them. */
	private void block(Seat seat, Map<Integer, byte[]> fields) {
		String blocked = string(fields.get(TWID));
		String blocker = seat.member.twitterId;
		if (blocked == null || blocker == null) {
			return;
		}
		ServerState.User user = state.userById(blocker);
		if (user != null) {
			user.blocks.add(blocked);
		}
		Reply push = new Reply(BLOCKED, OK).put(TWID, blocker.getBytes(StandardCharsets.UTF_8));
		for (WebSocket other : getConnections()) {
			Seat s = other.getAttachment();
			if (s != null && s.canvas == seat.canvas && blocked.equals(s.member.twitterId)) {
				send(other, push);
			}
		}
	}

	private void leave(WebSocket conn) {
		Seat seat = conn.getAttachment();
		if (seat == null) {
			return;
		}
		conn.setAttachment(null);
		seat.canvas.members.remove(seat.member);
		pushMembers(seat.canvas, conn);
	}

	/** The others on the canvas hear that someone came or went. */
	private void pushMembers(ServerState.Canvas canvas, WebSocket except) {
		sendToCanvas(canvas, new Reply(MEMBERS, OK).put(PNUM, count(canvas, DRAW)).put(WNUM, count(canvas, WATCH)), except);
	}

	private boolean blocks(String blockerId, String blockedId) {
		ServerState.User blocker = state.userById(blockerId);
		return blocker != null && blockedId != null && blocker.blocks.contains(blockedId);
	}

	private static int count(ServerState.Canvas canvas, int role) {
		int n = 0;
		for (ServerState.Member m : canvas.members) {
			if (m.role == role) {
				n++;
			}
		}
		return n;
	}

	private void sendToCanvas(ServerState.Canvas canvas, Reply reply, WebSocket except) {
		for (WebSocket other : getConnections()) {
			Seat s = other.getAttachment();
			if (s != null && s.canvas == canvas && other != except) {
				send(other, reply);
			}
		}
	}

	private static void send(WebSocket conn, Reply reply) {
		try {
			conn.send(reply.out.toByteArray());
		} catch (WebsocketNotConnectedException e) {
			// Gone meanwhile; onClose takes it off the canvas.
		}
	}

	private static int tag(String name) {
		return ByteBuffer.wrap(name.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** A little-endian value of 1, 2 or 4 bytes; 0 when absent. */
	private static int number(byte[] value) {
		int n = 0;
		if (value != null) {
			for (int i = Math.min(value.length, 4) - 1; i >= 0; i--) {
				n = (n << 8) | (value[i] & 0xff);
			}
		}
		return n;
	}

	private static String string(byte[] value) {
		return value == null || value.length == 0 ? null : new String(value, StandardCharsets.UTF_8);
	}

	private static byte[] utf8(JSONObject json) {
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** One frame to the app (also getstroke's body): the header, then tag, length and value fields. */
	static class Reply {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Reply(int func, int status) {
			out.write(0x01);
			out.write(func);
			out.write(0x01);
			out.write(status);
		}

		Reply put(int tag, int value) {
			return put(tag, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
		}

		Reply put(int tag, byte[] value) {
			out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(tag).putInt(value.length).array());
			out.writeBytes(value);
			return this;
		}
	}
}
