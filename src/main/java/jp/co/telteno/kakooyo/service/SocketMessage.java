package jp.co.telteno.kakooyo.service;

/**
 * One binary message received by an ItemStore socket, passed to ApiListener.onSocketMessage.
 */
public class SocketMessage {
	private final byte[] data;

	public SocketMessage(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
