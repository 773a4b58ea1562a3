package jp.co.telteno.kakooyo.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ServerState;
import standin.StandInServer;

/** The stand-in server's HTTPS API, called the way the app calls it, trusting the build's certificate. */
public class ApiServerTest {
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StandInServer.start(Integer.getInteger("standin.port"), System.getProperty("standin.keystore"));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void signInCreateListAndHeart() throws Exception {
		// The login reply is not wrapped in result_data, so it is parsed here and not through
		// data; its token authorises alice's later calls.
		JSONObject alice = new JSONObject(new String(call("login/twitter", "screen_name=alice"), StandardCharsets.UTF_8));
		assertEquals("1", alice.getString("result"));
		String token = alice.getString("tw_access_token");
		JSONObject profile = data(call("api/getprofile?_client_version=1&twitter_id=" + alice.getString("tw_id"), null));
		assertEquals("alice", profile.getJSONObject("account").getString("twitter_screen_name"));

		JSONObject canvas = data(call("api/createcanvas", "_client_version=1&token=" + token
				+ "&title=Cats&pmax=4&wmax=8&timelimit=60&tags[]=cat&tweet=0&mutual_follow_canvas=0"));
		String id = canvas.getJSONObject("canvas").getString("id");
		// The list is ordered newly_d; index 0 is expected to be the canvas just created.
		JSONObject listed = data(call("api/listcanvas?_client_version=1&offset=0&limit=10&order=newly_d", null))
				.getJSONArray("canvases").getJSONObject(0);
		assertEquals(id, listed.getString("id"));
		// The listing names the socket host from the server state, the host the canvas socket test
		// connects to.
		assertEquals(server.state.wsHost, listed.getString("ws_server"));
		assertEquals("cat", listed.getJSONObject("tags").getJSONArray("tag1").getString(1));

		// A second user, so the heart comes from someone other than the canvas owner.
		String bob = new JSONObject(new String(call("login/twitter", "screen_name=bob"), StandardCharsets.UTF_8))
				.getString("tw_access_token");
		String exists = "api/existsheart?_client_version=1&token=" + bob + "&canvas_id=" + id;
		assertEquals(0, data(call(exists, null)).getInt("result"));
		data(call("api/addheart", "_client_version=1&token=" + bob + "&canvas_id=" + id));
		assertEquals(1, data(call(exists, null)).getInt("result"));
		JSONArray ranked = data(call("api/getranking?_client_version=1&type=DAILY&offset=0&limit=10", null)).getJSONArray("canvases");
		assertEquals(id, ranked.getJSONObject(0).getString("id"));
		assertEquals(1, ranked.getJSONObject(0).getInt("total_heart_num"));
		// After bob's heart on alice's canvas, alice's checknotice reports has_notice 1.
		assertEquals(1, data(call("api/checknotice", "_client_version=1&token=" + token)).getInt("has_notice"));

		// An unknown token answers InvalidToken, which data would reject, so the raw reply is
		// parsed.
		JSONObject unknown = new JSONObject(new String(call("api/verify?_client_version=1&token=nobody", null), StandardCharsets.UTF_8));
		assertEquals("InvalidToken", unknown.getString("response_status"));
	}

	@Test
	public void getStrokeAnswersHeaderThenStrkEntries() throws Exception {
		ServerState.Canvas canvas = server.state.newCanvas();
		// The stroke list is changed while holding the state object's monitor, the same lock the
		// socket test holds when it reads canvas data.
		synchronized (server.state) {
			canvas.strokes.add(new byte[] { 1, 2, 3 });
			canvas.strokes.add(new byte[] { 4, 5 });
		}
		// With two strokes stored, offset=2 answers only the second one, {4, 5}.
		byte[] reply = call("api/getstroke?_client_version=1&canvas_id=" + canvas.id + "&offset=2&limit=16", null);
		ByteBuffer buffer = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
		// The first four bytes are skipped. After them come the tag 0x6b727473, the length 2, the
		// two stroke bytes and nothing more, all little-endian.
		buffer.position(4);
		assertEquals(0x6b727473, buffer.getInt());
		assertEquals(2, buffer.getInt());
		byte[] body = new byte[2];
		buffer.get(body);
		assertArrayEquals(new byte[] { 4, 5 }, body);
		assertEquals(0, buffer.remaining());
	}

	/**
	 * A status other than Success fails at the call that caused it.
	 */
	private static JSONObject data(byte[] reply) throws Exception {
		JSONObject json = new JSONObject(new String(reply, StandardCharsets.UTF_8));
		assertEquals("Success", json.getString("response_status"));
		return json.getJSONObject("result_data");
	}

	/** GET, or POST with a bare form body when form is given, as HttpCtrl sends them. */
	private static byte[] call(String path, String form) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + server.state.apiHost + "/" + path).openConnection();
		// With a form, the request becomes a POST that carries the form as its raw body; without
		// one, it stays the default GET.
		if (form != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// A status other than 200 fails the test before any body is read.
		assertEquals(200, connection.getResponseCode());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			// The bytes are returned undecoded, because getstroke answers in binary and the JSON
			// replies are decoded by the caller.
			in.transferTo(bytes);
		}
		return bytes.toByteArray();
	}
}
