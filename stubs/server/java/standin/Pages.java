/*
 * Stand-in for the app's own server (not the real service): the web pages the app opens in its
 * WebViews and the images it is handed. The sign-in, upload and banner pages call
 * JSKicker.runNativeFunc(name, json) the way the app's popups expect; in a plain browser the call
 * is shown on the page instead. Images are small PNGs of one colour, worked out from what they show.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import standin.ApiServer.Reply;
import standin.ApiServer.Request;
import standin.ServerState.Canvas;
import standin.ServerState.User;

public class Pages {
	/** Shared by every page: kick() hands a result to the app, post() sends a form back here. */
	private static final String SCRIPT = "<script>\n"
			+ "function kick(f, a) { var s = JSON.stringify(a);\n"
			+ "  if (window.JSKicker) JSKicker.runNativeFunc(f, s); else document.getElementById('out').textContent = f + ' ' + s; }\n"
			+ "function post(path, form, done) { var x = new XMLHttpRequest(); x.open('POST', path);\n"
			+ "  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
			+ "  x.onload = function () { done(JSON.parse(x.responseText)); }; x.send(form); }\n"
			+ "function field(id) { return encodeURIComponent(document.getElementById(id).value); }\n"
			+ "</script>\n";

	private final ServerState state;

	public Pages(ServerState state) {
		this.state = state;
	}

	Reply serve(String path, Request r) {
		boolean post = "POST".equals(r.method);
		if (path.equals("/login/twitter")) return post ? twitterSignIn(r) : twitterPage();
		if (path.equals("/login/clip")) return post ? clipSignIn(r) : clipPage();
		if (path.equals("/creatubbles/auth")) return creatubblesPage(r.get("hash"));
		if (path.equals("/tinami/upload")) return uploadPage();
		if (path.equals("/tinami/post") && post) return uploadPost(r);
		if (path.startsWith("/tinami/image/")) return uploadedImage(last(path, ".jpg"));
		if (path.startsWith("/banner/")) return bannerPage();
		if (path.startsWith("/news/")) return newsPage(last(path, ""));
		if (path.startsWith("/canvas/digest/index/id/")) return digestPage(state.canvas(last(path, "")));
		if (path.startsWith("/d/")) return sharePage(state.canvas(last(path, "")));
		if (path.startsWith("/image/")) return image(path);
		return Reply.text(404, "not found");
	}

	// ---- sign-in pages

	private Reply twitterPage() {
		return page("Sign in", "<p>Screen name: <input id=\"name\"> <button onclick=\"signIn()\">Sign in</button></p>",
				"function signIn() { post('/login/twitter', 'screen_name=' + field('name'), function (r) { kick('accountinfo', r); }); }");
	}

	/** What TwLoginPopup reads from "accountinfo"; tw_access_token becomes the API token. */
	private Reply twitterSignIn(Request r) {
		String name = r.decoded("screen_name");
		if (name == null || !name.trim().matches("\\w{1,15}")) return Reply.json(ApiServer.obj("result", "0"));
		User user = state.signIn(name.trim());
		return Reply.json(ApiServer.obj("result", "1", "tw_id", user.twitterId, "tw_name", user.name,
				"tw_screen_name", user.screenName, "tw_access_token", user.token,
				"tw_access_secret_token", user.secret, "tw_profile_image_url", user.iconUrl));
	}

	private Reply clipPage() {
		return page("Sign in (Clip)", "<p>User name: <input id=\"name\"> <button onclick=\"signIn()\">Sign in</button></p>",
				"function signIn() { post('/login/clip', 'name=' + field('name'), function (r) { kick('ticket', r); }); }");
	}

	/** A ticket for ClipLoginPopup ("ticket"), later checked by verifyticket and uploadcanvas. */
	private Reply clipSignIn(Request r) {
		String name = r.decoded("name");
		if (name == null || name.trim().isEmpty()) return Reply.json(ApiServer.obj("result", "0"));
		String ticket = UUID.randomUUID().toString();
		state.clipTickets.put(ticket, name.trim());
		return Reply.json(ApiServer.obj("result", "1", "ticket", ticket));
	}

	// ---- upload pages

	/** After api/uploadtocreatubbles: the upload named by hash, confirmed with "creatubbles". */
	private Reply creatubblesPage(String hash) {
		String title = hash == null ? null : state.creatubbles.get(hash);
		if (title == null) {
			return page("Creatubbles", "<p>No such upload.</p>" + button("creatubbles", ApiServer.obj("result", 0), "Close"), "");
		}
		return page("Creatubbles", "<p>Uploaded: " + escape(title) + "</p>"
				+ button("creatubbles", ApiServer.obj("result", 1), "Publish"), "");
	}

	/** Hands the gallery a one-time token ("upload"); earlier posts open with "openurl". */
	private Reply uploadPage() {
		String token = UUID.randomUUID().toString();
		state.uploadTokens.add(token);
		JSONObject upload = ApiServer.obj("apiurl", state.url("/tinami/post"), "token", token, "width", "1200",
				"height", "1200", "maxsize", "1048576", "backurl", state.url("/tinami/upload"));
		StringBuilder body = new StringBuilder("<p>" + button("upload", upload, "Post a picture") + "</p>");
		body.append("<p>").append(state.uploadedImages.size()).append(" posted</p>");
		for (int i = 1; i <= state.uploadedImages.size(); i++) {
			JSONObject open = ApiServer.obj("url", state.url("/tinami/image/" + i + ".jpg"));
			body.append(button("openurl", open, "Picture " + i)).append("<br>");
		}
		return page("Post", body.toString(), "");
	}

	/** The gallery's post: token and a base64 picture, sent as they are (not url-encoded). */
	private Reply uploadPost(Request r) {
		String image = r.get("image");
		if (!state.uploadTokens.remove(r.get("token")) || image == null) return Reply.text(403, "bad token");
		try {
			state.uploadedImages.add(Base64.getMimeDecoder().decode(image));
		} catch (IllegalArgumentException e) {
			return Reply.text(400, "bad image");
		}
		return Reply.json(ApiServer.obj("result", 1, "id", state.uploadedImages.size()));
	}

	private Reply uploadedImage(String id) {
		int index = ApiServer.parse(id, 0) - 1;
		if (index < 0 || index >= state.uploadedImages.size()) return Reply.text(404, "not found");
		return new Reply(200, "image/jpeg", state.uploadedImages.get(index));
	}

	// ---- banner, news, digest, share

	/** One button per theme; "canvasstartup" gives the key getcanvasstartupinfo answers for. */
	private Reply bannerPage() {
		StringBuilder body = new StringBuilder();
		for (ServerState.Theme theme : state.themes.values()) {
			JSONObject start = ApiServer.obj("result", 1, "key", theme.key);
			body.append(button("canvasstartup", start, theme.title)).append(" ");
		}
		return page("Themes", body.toString(), "");
	}

	private Reply newsPage(String id) {
		String title = state.news.get(id);
		if (title == null) return Reply.text(404, "not found");
		return page(title, "<p>" + escape(title) + "</p><p>" + state.canvases.size() + " canvases, "
				+ state.usersById.size() + " users.</p>", "");
	}

	/** Shown behind a past canvas; the app answers the snapshot image itself. */
	private Reply digestPage(Canvas canvas) {
		if (canvas == null) return Reply.text(404, "not found");
		return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>"
				+ "html, body { margin: 0; background: transparent; }"
				+ "img { width: 100%; height: 100%; animation: zoom 4s ease-out; }"
				+ "@keyframes zoom { from { transform: scale(1.2); opacity: 0; } to { transform: scale(1); opacity: 1; } }"
				+ "</style></head><body><img src=\"kakooyop://jp.co.telteno.kakooyo/snap/" + canvas.id + "\" alt=\""
				+ escape(canvas.title) + "\"></body></html>");
	}

	private Reply sharePage(Canvas canvas) {
		if (canvas == null) return Reply.text(404, "not found");
		User owner = state.userById(canvas.ownerId);
		StringBuilder body = new StringBuilder("<h1>" + escape(canvas.title) + "</h1>");
		body.append("<p>by ").append(owner == null ? "-" : escape(owner.name)).append(", ")
				.append(canvas.strokes.size()).append(" strokes, ").append(canvas.hearts.size()).append(" hearts</p>");
		body.append("<img src=\"/image/thumb/").append(canvas.id).append(".png\">");
		for (JSONObject entry : canvas.entries) {
			body.append("<p>").append(escape(entry.optString("tw_name"))).append(": ")
					.append(escape(entry.optString("body"))).append("</p>");
		}
		return page(canvas.title, body.toString(), "");
	}

	// ---- images

	/** /image/{icon,thumb,bg,layer}/<id>.png: a colour from the id (and a thumbnail's strokes). */
	private Reply image(String path) {
		String[] parts = path.split("/");
		if (parts.length != 4 || !parts[3].endsWith(".png")) return Reply.text(404, "not found");
		String id = last(path, ".png");
		Canvas canvas = state.canvas(id);
		switch (parts[2]) {
		case "icon":
			if (state.userById(id) == null) return Reply.text(404, "not found");
			return png(48, 48, new Color(id.hashCode() | 0xff000000));
		case "thumb":
			if (canvas == null) return Reply.text(404, "not found");
			return png(181, 256, new Color((id + "/" + canvas.strokes.size()).hashCode() | 0xff000000));
		case "bg":
			if (canvas == null) return Reply.text(404, "not found");
			return png(565, 800, new Color(id.hashCode() | 0xffe0e0e0));
		case "layer":
			if (!state.themes.containsKey(id)) return Reply.text(404, "not found");
			return png(565, 800, new Color(id.hashCode() & 0xffffff | 0x40000000, true));
		default:
			return Reply.text(404, "not found");
		}
	}

	private static Reply png(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) image.setRGB(x, y, color.getRGB());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Reply(200, "image/png", out.toByteArray());
	}

	// ---- helpers

	private static String last(String path, String suffix) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
	}

	private static Reply page(String title, String body, String script) {
		return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title) + "</title>"
				+ SCRIPT + "<script>" + script + "</script></head><body>" + body + "<pre id=\"out\"></pre></body></html>");
	}

	/** A button that hands json to the app under func. */
	private static String button(String func, JSONObject json, String label) {
		return "<button onclick=\"" + escape("kick('" + func + "', " + json + ")") + "\">" + escape(label) + "</button>";
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
