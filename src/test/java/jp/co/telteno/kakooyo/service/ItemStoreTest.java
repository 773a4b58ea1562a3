/*
 * Checks the app's ItemStore socket client against a WebSocket server started in the test on the
 * loopback address. The server echoes each binary message back on the same connection, and the
 * client's listener hands the reply to the test, which requires the bytes to come back unchanged.
 * The test waits on three latches in turn (server started, client opened, reply received), each
 * for up to five seconds.
 */
package jp.co.telteno.kakooyo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;

/** The canvas socket: binary frames out and back, on a server on this machine. */
public class ItemStoreTest {
	@Test
	public void aBinaryFrameSentReachesTheServerAndItsReplyTheListener() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		// Port 0 lets the system pick a free port; getPort below reports the port that was chosen.
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			@Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
			@Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
			@Override public void onMessage(WebSocket conn, String message) {}
			// Binary messages are sent straight back, which is all the test relies on; text
			// messages are ignored.
			@Override public void onMessage(WebSocket conn, ByteBuffer message) {
				conn.send(message);
			}
			@Override public void onError(WebSocket conn, Exception ex) {}
			@Override public void onStart() {
				started.countDown();
			}
		};
		server.start();
		// start runs the server on its own thread, so the client connects only after onStart has
		// counted this latch down.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		final CountDownLatch opened = new CountDownLatch(1);
		final CountDownLatch received = new CountDownLatch(1);
		// A one-slot array lets the anonymous listener store the reply in a variable the test can
		// read once the received latch opens.
		final byte[][] reply = new byte[1][];
		ItemStore socket = new ItemStore(new URI("ws://127.0.0.1:" + server.getPort() + "/canvas/ws"));
		socket.setListener(new ApiListener() {
			@Override public void onSocketOpen() {
				opened.countDown();
			}
			@Override public void onSocketClosed(int code) {}
			@Override public void onSocketError(SocketError error) {}
			@Override public void onSocketMessage(SocketMessage message) {
				reply[0] = message.getData();
				received.countDown();
			}
			@Override public boolean isNetworkAvailable() {
				return true;
			}
			@Override public boolean isQueueBusy() {
				return false;
			}
		});
		socket.connect();
		assertTrue(opened.await(5, TimeUnit.SECONDS));
		// Laid out like header(0x02) in the canvas socket test: the bytes 1, 2, 1, 0, then
		// 0x6b686365 as a little-endian int, then a zero int.
		byte[] payload = {1, 2, 1, 0, 0x65, 0x63, 0x68, 0x6b, 0, 0, 0, 0};
		socket.send((byte) 0x2, true, payload);
		assertTrue(received.await(5, TimeUnit.SECONDS));
		assertArrayEquals(payload, reply[0]);
		socket.close();
		server.stop();
	}
}
