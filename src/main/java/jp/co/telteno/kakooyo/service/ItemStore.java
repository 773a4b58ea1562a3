package jp.co.telteno.kakooyo.service;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.Opcode;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The canvas WebSocket (ws:// or wss://), on Java-WebSocket. One instance connects once; events
 * reach the listener on the library's thread until close() is called.
 */
public class ItemStore {
	private final WebSocketClient client;
	private volatile ApiListener listener;

	public ItemStore(URI uri) {
		client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				ApiListener l = listener;
				if (l != null) {
					l.onSocketOpen();
				}
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				ApiListener l = listener;
				if (l != null) {
					byte[] data = new byte[bytes.remaining()];
					bytes.get(data);
					l.onSocketMessage(new SocketMessage(data));
				}
			}

			@Override
			public void onMessage(String text) {
				// The protocol is binary only; text frames carry nothing for the listener.
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				ApiListener l = listener;
				if (l != null) {
					l.onSocketClosed(code);
				}
			}

			@Override
			public void onError(Exception ex) {
				ApiListener l = listener;
				if (l != null) {
					l.onSocketError(new SocketError(String.valueOf(ex.getMessage())));
				}
			}
		};
	}

	public void setListener(ApiListener listener) {
		this.listener = listener;
	}

	/**
	 * Connects in the background; onSocketOpen or onSocketError follows. Without a network the
	 * error is reported at once.
	 */
	public void connect() {
		ApiListener l = listener;
		if (l != null && !l.isNetworkAvailable()) {
			l.onSocketError(new SocketError("network is not available"));
			return;
		}
		client.connect();
	}

	/**
	 * The listener is let go first, so a closed socket calls nobody back.
	 */
	public void close() {
		listener = null;
		client.close();
	}

	/**
	 * Sends one frame; opcode is its RFC 6455 value (0x2 binary). A frame given while the socket
	 * is not open is dropped, as its close has been reported.
	 */
	public void send(byte opcode, boolean fin, byte[] payload) {
		if (!client.isOpen()) {
			return;
		}
		FramedataImpl1 frame = FramedataImpl1.get(toOpcode(opcode));
		frame.setFin(fin);
		frame.setPayload(ByteBuffer.wrap(payload));
		client.sendFrame(frame);
	}

	public boolean isConnected() {
		return client.isOpen();
	}

	private static Opcode toOpcode(byte opcode) {
		switch (opcode) {
		case 0x0: return Opcode.CONTINUOUS;
		case 0x1: return Opcode.TEXT;
		case 0x2: return Opcode.BINARY;
		case 0x9: return Opcode.PING;
		case 0xA: return Opcode.PONG;
		default: throw new IllegalArgumentException("opcode " + opcode);
		}
	}
}
