package jp.co.telteno.kakooyo;

/**
 * Server addresses, outside ids and the built-in tables the app starts from.
 * The host of the app's API and web pages is one setting, the system property "kakooyo.server"
 * (a host name, optionally with ":port"), read once; it defaults to "localhost". The ad unit id,
 * the GCM sender id and the share tag are placeholders that a release build fills in.
 */
public class ServerConfigs
{
	/** APIとWebページのホスト */
	private static final String HOST = System.getProperty("kakooyo.server", "localhost");

	private static String pageUrl(String path) {
		return String.format("https://%s/%s", HOST, path);
	}

	/** サーバーのホスト */
	public static class ServerHosts {
		public String getHost() { return HOST; }
	}
	public static final ServerHosts server = new ServerHosts();

	/** 広告ユニットID (placeholder) */
	public static class AdUnitIds {
		public String getId() { return ""; }
	}
	public static final AdUnitIds adUnitIds = new AdUnitIds();

	/** GCM送信者ID (placeholder) */
	public static class AppIds {
		public String getSenderId() { return ""; }
	}
	public static final AppIds appIds = new AppIds();

	/** Tinami投稿ページ */
	public static class UploadEndpoints {
		public String getPageUrl() { return pageUrl("tinami/upload"); }
	}
	public static final UploadEndpoints uploadEndpoints = new UploadEndpoints();

	/** Creatubbles認証ページ; the caller appends "?hash=". */
	public static class CreatubblesUrls {
		public static String getUrl() { return pageUrl("creatubbles/auth"); }
	}

	/** Clipログインページ */
	public static class LoginUrls {
		public static String getUrl() { return pageUrl("login/clip"); }
	}

	/** Twitterログインページ */
	public static String getTwLoginUrl() {
		return pageUrl("login/twitter");
	}

	/** Twitterへの共有テキストに付けるタグ (placeholder) */
	public static class TagConfig {
		public static String getTagSuffix() { return ""; }
	}

	/**
	 * Device level. AppRoot takes the first level, in declaration order and leaving out the last,
	 * whose memoryLimit exceeds Runtime.maxMemory(); otherwise Full. Keep memoryLimit rising.
	 */
	public enum Priority {
		Low(128L * 1024 * 1024),
		Full(Long.MAX_VALUE);

		public final long memoryLimit;

		Priority(long memoryLimit) {
			this.memoryLimit = memoryLimit;
		}
	}

	/**
	 * Canvas types offered for a new canvas, one row per Priority and one column per
	 * CanvasInfo.CanvasType before Max; nonzero offers the type. Low leaves out the double-density
	 * and TwitterHeader canvases, the large ones that only Full draws at a lower rate.
	 */
	public static final int[][] canvasTypeTable = {
		{ 1, 0, 1, 0, 1, 0, 1 },	// Low
		{ 1, 1, 1, 1, 1, 1, 1 },	// Full
	};

	/** 初期パレットの色 {r, g, b} */
	public static final int[][] paletteColors = {
		{ 0, 0, 0 },
		{ 255, 255, 255 },
		{ 128, 128, 128 },
		{ 255, 0, 0 },
		{ 255, 128, 0 },
		{ 255, 255, 0 },
		{ 0, 160, 0 },
		{ 0, 200, 255 },
		{ 0, 0, 255 },
		{ 128, 0, 192 },
		{ 255, 128, 192 },
		{ 128, 64, 0 },
	};

	/** 初期鉛筆ブラシのサイズ (1..100) */
	public static final int[] strokeCounts = { 2, 5, 10 };

	/** 初期エアブラシ {size 1..100, opacity 4..255} */
	public static final int[][] brushPresets = {
		{ 30, 64 },
		{ 60, 128 },
	};

	/** その他のツールの初期ブラシサイズ (1..100) */
	public static final int[] brushSizes = { 5, 10, 20 };

	/** ハート(評価)の状態 */
	public enum ShowState {
		Not,
		Still,
		Already
	}

	/** 共有先; AppRoot dispatches on the ordinal, so keep the order. */
	public enum ExportTarget {
		GalleryWhite,
		GalleryTrans,
		Share,
		GifAnim,
		Creatubbles
	}

	/** 共有する画像の取得元 */
	public enum ImageSource {
		Local,
		Online,
		Thumb,
		Binder,
		Buf
	}

	/** 共有するキャンバスの種類 */
	public enum CanvasSource {
		Local,
		OnlineLive,
		OnlinePast
	}
}
