package jp.co.telteno.kakooyo.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ItemStore;
import jp.co.telteno.kakooyo.service.SocketError;
import jp.co.telteno.kakooyo.service.SocketMessage;
import standin.ServerState;
import standin.StandInServer;

/**
 * The stand-in server's canvas socket (a stand-in for the app's own server), over wss through the
 * app's socket client, with frames written and read by the app's SerialBuffer as CanvasClient and
 * ReceiverJob do.
 */
public class CanvasSocketServerTest {
	// Reply tags as ReceiverJob.parseResponse knows them.
	private static final int STRN = 1852994675, NUMS = 1936553326, NUMC = 1668117870, LAYR = 1920557420,
			RESM = 1836279154, PNUM = 1836412528, WNUM = 1836412535, STRK = 1802663027, CMNT = 1953394019;

	private StandInServer server;
	private final List<ItemStore> sockets = new ArrayList<ItemStore>();

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(Integer.getInteger("standin.port"), System.getProperty("standin.keystore"));
	}

	@After
	public void stopServer() throws Exception {
		// A socket is registered before connect, so one that never opened is closed here too, and
		// all sockets are closed before the server stops.
		for (ItemStore socket : sockets) {
			socket.close();
		}
		server.stop();
	}

	@Test
	public void joinActionAndChatGoThroughTheSocket() throws Exception {
		ServerState.User owner = server.state.signIn("owner");
		ServerState.User viewer = server.state.signIn("viewer");
		ServerState.Canvas canvas = server.state.newCanvas();
		// The canvas gets its owner, limits of 2 and 10, and an end an hour away before any client
		// joins; the join frames send the values 2 and 10 as well.
		canvas.ownerId = owner.twitterId;
		canvas.pmax = 2;
		canvas.wmax = 10;
		canvas.endsAt = System.currentTimeMillis() + 3600000L;

		BlockingQueue<byte[]> drawerIn = new LinkedBlockingQueue<byte[]>();
		ItemStore drawer = connect(drawerIn);
		// The owner joins with role 1 and a name; next then discards any earlier frames in
		// drawerIn until the func 2 reply arrives.
		drawer.send((byte) 0x2, true, join(canvas.id, owner.twitterId, 1, owner.screenName));
		Map<Integer, byte[]> joined = next(drawerIn, 2);
		assertEquals(0, status(joined));
		assertEquals(1, intOf(joined, LAYR));
		assertEquals(0, intOf(joined, RESM));

		BlockingQueue<byte[]> watcherIn = new LinkedBlockingQueue<byte[]>();
		ItemStore watcher = connect(watcherIn);
		// The viewer joins with role 2 and no name field; the owner's queue then gets a func 11
		// frame with WNUM 1.
		watcher.send((byte) 0x2, true, join(canvas.id, viewer.twitterId, 2, null));
		assertEquals(0, status(next(watcherIn, 2)));
		assertEquals(1, intOf(next(drawerIn, 11), WNUM));

		// An action packet as CanvasAction.buildPacket makes it: the body (type, sheet, fields,
		// extra) behind its length.
		SerialBuffer body = new SerialBuffer();
		body.writeInt(1);
		body.writeInt(1);
		body.writeFloat(12.5f);
		body.writeInt(0);
		SerialBuffer packet = new SerialBuffer();
		// writeBuffer puts the body behind its length. After the action tag, that length serves as
		// the field length, so the server sees a field whose value is exactly the body.
		packet.writeBuffer(body);
		// Rewinding lets the same body be read back as the bytes that the viewer's STRK field and
		// the stored stroke must equal.
		body.rewind();
		byte[] bodyBytes = body.readRemaining();
		drawer.send((byte) 0x2, true, action(packet));
		Map<Integer, byte[]> stroke = next(watcherIn, 4);
		assertArrayEquals(bodyBytes, stroke.get(STRK));
		assertEquals(0, intOf(stroke, STRN));

		watcher.send((byte) 0x2, true, chat("こんにちは"));
		// Both clients get the chat as a func 13 frame whose CMNT field is JSON. Its no is 1 for
		// the first chat, and its handle is the viewer's name, even though the viewer's join sent
		// no name field.
		for (BlockingQueue<byte[]> in : List.of(watcherIn, drawerIn)) {
			JSONObject comment = new JSONObject(new String(next(in, 13).get(CMNT), StandardCharsets.UTF_8));
			assertEquals("こんにちは", comment.getString("body"));
			assertEquals(viewer.name, comment.getString("handle"));
			assertEquals(1, comment.getInt("no"));
		}

		// A func 5 request with no fields, only the end tag; after one action, one chat and two
		// joins, all four counts in the reply are 1.
		drawer.send((byte) 0x2, true, header(0x05).terminated());
		Map<Integer, byte[]> info = next(drawerIn, 5);
		assertEquals(1, intOf(info, NUMS));
		assertEquals(1, intOf(info, NUMC));
		assertEquals(1, intOf(info, PNUM));
		assertEquals(1, intOf(info, WNUM));
		synchronized (server.state) {
			assertArrayEquals(bodyBytes, canvas.strokes.get(0));
			assertEquals("こんにちは", canvas.chats.get(0).getString("body"));
		}
	}

	private ItemStore connect(final BlockingQueue<byte[]> in) throws Exception {
		final CountDownLatch opened = new CountDownLatch(1);
		ItemStore socket = new ItemStore(new URI("wss://" + server.state.wsHost + "/canvas/ws"));
		socket.setListener(new ApiListener() {
			@Override public void onSocketOpen() {
				opened.countDown();
			}
			@Override public void onSocketClosed(int code) {}
			@Override public void onSocketError(SocketError error) {}
			@Override public void onSocketMessage(SocketMessage message) {
				in.add(message.getData());
			}
			@Override public boolean isNetworkAvailable() {
				return true;
			}
			@Override public boolean isQueueBusy() {
				return false;
			}
		});
		sockets.add(socket);
		socket.connect();
		assertTrue(opened.await(10, TimeUnit.SECONDS));
		return socket;
	}

	/** The first frame of that func, read as ReceiverJob.parseResponse reads it; -1 holds the status. */
	private static Map<Integer, byte[]> next(BlockingQueue<byte[]> in, int func) throws Exception {
		// One deadline covers every poll, so skipped frames do not stretch the ten-second wait;
		// once the deadline has passed, poll gets a negative wait and returns at once.
		long deadline = System.currentTimeMillis() + 10000L;
		while (true) {
			byte[] frame = in.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull("no frame with func " + func, frame);
			SerialBuffer buffer = new SerialBuffer(frame);
			buffer.readByte();
			// The second byte is the func. Frames of other funcs are consumed and dropped, so a
			// later call on the same queue cannot see them.
			if (buffer.readByte() != func) {
				continue;
			}
			// The third byte is skipped, and the fourth byte is kept as the status under key -1.
			buffer.readByte();
			Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
			fields.put(-1, new byte[] { (byte) buffer.readByte() });
			// Fields follow as tag, length and bytes until the frame is used up; if a tag repeats,
			// only its last value is kept.
			while (buffer.remaining() != 0) {
				int tag = buffer.readInt();
				fields.put(tag, buffer.readBytes(buffer.readInt()));
			}
			return fields;
		}
	}

	private static int status(Map<Integer, byte[]> fields) {
		return fields.get(-1)[0];
	}

	private static int intOf(Map<Integer, byte[]> fields, int tag) {
		return new SerialBuffer(fields.get(tag)).readInt();
	}

	/** The request frames, written as CanvasClient writes them. */
	private static Request header(int func) {
		Request sb = new Request();
		// The header bytes are 0x01, the func, 0x1 and 0; next reads the second byte as the func
		// and the fourth as the status.
		sb.writeByte(0x01);
		sb.writeByte(func);
		sb.writeByte(0x1);
		sb.writeByte(0);
		return sb;
	}

	private static byte[] join(int canvasId, String twitterId, int role, String name) {
		Request sb = header(0x02);
		// Each field is a tag, a length and a value: a 4-byte canvas id, the twitter id through
		// writeString, one role byte, one byte 2, a two-byte 10, and, when name is given, the
		// name.
		sb.writeInt(0x64697663);
		sb.writeInt(4);
		sb.writeInt(canvasId);
		sb.writeInt(0x64697575);
		sb.writeString(twitterId);
		sb.writeInt(0x65707974);
		sb.writeInt(1);
		sb.writeByte(role);
		sb.writeInt(0x78616d70);
		sb.writeInt(1);
		sb.writeByte(2);
		sb.writeInt(0x78616d77);
		sb.writeInt(2);
		sb.writeShort(10);
		if (name != null) {
			sb.writeInt(0x656d616e);
			sb.writeString(name);
		}
		return sb.terminated();
	}

	private static byte[] action(SerialBuffer packet) {
		Request sb = header(0x03);
		sb.writeInt(0x6b727473);
		// packet is switched to read mode so that its length-prefixed bytes can be copied whole
		// after a tag equal to STRK.
		packet.switchMode(SerialBuffer.Mode.Read);
		sb.writeBytes(packet.readRemaining());
		return sb.terminated();
	}

	private static byte[] chat(String text) {
		Request sb = header(0x0c);
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// This tag has the same value as CMNT; the value is the text's UTF-8 bytes, behind their
		// byte count rather than their character count.
		sb.writeInt(0x746e6d63);
		sb.writeInt(data.length);
		sb.writeBytes(data);
		return sb.terminated();
	}

	private static class Request extends SerialBuffer {
		byte[] terminated() {
			// Every request ends with this tag and a zero length; switching to read mode then
			// returns everything written as the frame.
			writeInt(0x6b686365);
			writeInt(0);
			switchMode(SerialBuffer.Mode.Read);
			return readRemaining();
		}
	}
}
