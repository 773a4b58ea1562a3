/*
 * Stand-in for the app's own server (not the real service): HTTPS API and pages on one port,
 * the canvas WebSocket (wss) on the next, both on this machine only, with the self-signed
 * certificate the build makes (target/standin/server.p12). Start: mvn test-compile exec:java@standin
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	public final ServerState state = new ServerState();
	private ApiServer api;
	private CanvasSocketServer socket;

	public static void main(String[] args) throws Exception {
		StandInServer server = start(Integer.getInteger("standin.port", 18443),
				System.getProperty("standin.keystore", "target/standin/server.p12"));
		System.out.println("stand-in server: https://" + server.state.apiHost + "/  wss://" + server.state.wsHost + "/canvas/ws");
		Thread.currentThread().join();
	}

	/** HTTPS on port, WebSocket on port + 1. */
	public static StandInServer start(int port, String keystorePath) throws Exception {
		StandInServer server = new StandInServer();
		SSLContext ssl = sslContext(keystorePath);
		server.state.apiHost = "localhost:" + port;
		server.state.wsHost = "localhost:" + (port + 1);
		server.api = new ApiServer(server.state, port, ssl);
		server.api.start();
		server.socket = new CanvasSocketServer(server.state, port + 1, ssl);
		server.socket.start();
		return server;
	}

	public void stop() throws Exception {
		api.stop();
		socket.stop();
	}

	static SSLContext sslContext(String keystorePath) throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystorePath)) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}
}
