package jp.co.telteno.kakooyo.service;

/**
 * Receives the events of an ItemStore socket. The socket calls back on its own thread, and asks
 * the listener whether the network is up before it connects.
 */
public interface ApiListener {
	void onSocketOpen();

	void onSocketClosed(int code);

	void onSocketError(SocketError error);

	void onSocketMessage(SocketMessage message);

	boolean isNetworkAvailable();

	boolean isQueueBusy();
}
