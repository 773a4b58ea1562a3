package jp.co.telteno.kakooyo.service;

/**
 * A failure of an ItemStore socket, passed to ApiListener.onSocketError.
 */
public class SocketError {
	private final String message;

	public SocketError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
