/*
 * Runs an authorization web page in a popup and relays the progress that page reports to a
 * ProgressListener. init stores the hash that is appended to the page URL, exposes
 * CreatubblesJsBridge as JSKicker, keeps link navigation inside the same WebView, and records each
 * started page URL in pageUrl. Each focus gain loads the configured base URL with ?hash= added.
 * runNativeFunc acts only while pageUrl has the scheme, host and port of that base URL, and then
 * calls onStop or onProgress. Closing and the back key both call onStop, and destroy tears the
 * WebView down.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ServerConfigs;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.JsonStore;

public class CreatubblesPopup extends PopupBase {

	public CreatubblesPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Held weakly from init, so init must have run before any event reaches this.
	 */
	private ProgressListener getCallback() {
		return callback.get();
	}

	@Override
	public void onBackKey() {
		// onBackKey stops the flow, the same as pressing the close button.
		getCallback().onStop();
	}

	public void init(ViewBase base, ProgressListener callback, String hash) {
		attach(base);

		popupType = PopupCtrl.PopupType.Creatubbles;

		this.callback = new WeakReference<ProgressListener>(callback);
		this.pageHash = hash;

		WeakReference<ImageButton> refCloseButton = new WeakReference<ImageButton>(
				(ImageButton)findViewById(R.id.close_btn));
		closeButton = refCloseButton;
		refCloseButton.get().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCallback().onStop();
			}
		});

		WeakReference<WebView> refWebView = new WeakReference<WebView>(
				(WebView)findViewById(R.id.auth_web));
		webView = refWebView;
		WebView wv = refWebView.get();

		WebSettings sets = wv.getSettings();
		sets.setJavaScriptEnabled(true);

		wv.addJavascriptInterface(new CreatubblesJsBridge(), "JSKicker");

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utils.logMessage("CreatubblesPopup", "shouldOverrideUrlLoading(url="+ url +")");
				// Links load in place, so the flow can move between pages; onPageStarted below
				// then records each new URL.
				webView.get().loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Written here on the UI thread and read by the bridge on a WebView background
				// thread, which is why pageUrl is volatile.
				pageUrl = url;
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	/**
	 * Only the scheme, the host (both compared case-insensitively) and the port count; path and
	 * query are ignored. For example, another path on the same host matches. The same host over a
	 * different scheme does not match, and neither does a page with a port written out when the
	 * base has none, because getPort gives -1 for no port.
	 */
	private boolean isAuthPageUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(ServerConfigs.CreatubblesUrls.getUrl());
		Uri page = Uri.parse(url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
				&& base.getPort() == page.getPort();
	}

	@Override
	public void onFocusChanged(boolean focus) {
		super.onFocusChanged(focus);
		if (focus) {
			loadAuthPage();
		}
	}

	@Override
	public void destroy() {
		Utils.logMessage("CreatubblesPopup", "destroy");

		WebView wv = webView.get();
		wv.stopLoading();
		wv.setWebViewClient(null);

		pane.get().removeView(wv);
		wv.removeAllViews();
		wv.destroy();

		super.destroy();
	}

	public void loadAuthPage() {
		// The URL is the base URL, then ?hash=, then pageHash. Plain string concatenation turns a
		// null pageHash into the text null.
		String authUrl = ServerConfigs.CreatubblesUrls.getUrl() + "?hash="+ pageHash;
		Utils.logMessage("CreatubblesPopup", "loadUrl="+ authUrl);

		WebView wv = webView.get();
		wv.loadUrl(authUrl);
	}

	// HTML側から呼ばれるJavaScriptインタフェース
	public class CreatubblesJsBridge {
		@android.webkit.JavascriptInterface
		public void runNativeFunc(String funcName, String arg) {
			// Unlike the login bridge, this logs the argument in full.
			Utils.logMessage("CreatubblesPopup", "runNativeFunc(func="+ funcName +"/args="+ arg +")");
			// Calls made while a page from another origin is shown return at once and do not tell
			// the listener.
			if (!isAuthPageUrl(pageUrl)) {
				return;
			}
			// Any other function name, null included, stops the flow.
			if (funcName==null || !funcName.equals("creatubbles")) {
				getCallback().onStop();
				return;
			}
			// パラメータの解析
			JsonStore jp = new JsonStore(arg);
			String value;
			// A missing result reports 0, while a non-numeric one throws from Integer.valueOf.
			int result = 0;

			value = jp.getString("result");
			if (value != null) {
				result = Integer.valueOf(value).intValue();
			}

			getCallback().onProgress(result);
		}
	}

	// コンテキスト
	private WeakReference<ProgressListener> callback;
	private String pageHash;
	private volatile String pageUrl;

	// 内部パーツの参照
	private WeakReference<ImageButton> closeButton;
	private WeakReference<WebView> webView;
}
