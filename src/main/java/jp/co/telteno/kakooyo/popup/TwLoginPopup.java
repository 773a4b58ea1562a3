/*
 * Shows a login page in a WebView inside a popup and turns the outcome into LoginCallback calls.
 * init wires the close button and the WebView, and onFocusChanged loads the URL from
 * ServerConfigs.getTwLoginUrl() each time focus arrives. The page reports back by calling
 * runNativeFunc on the JSKicker bridge. The WebViewClient records each page's URL in pageUrl, and
 * the bridge checks that URL before it accepts an account-info call. The back key, the close
 * button and the login-error URL prefix all report onClose with the cancel tag.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.ServerConfigs;

public class TwLoginPopup extends PopupBase
{
	/**
	 * Passed with onLoginSucceeded. cancelTag goes with onClose and onLoginFailed. destroy nulls
	 * both.
	 */
	private CallbackHolder successTag;
	private CallbackHolder cancelTag;
	/**
	 * Held weakly, so getCallback() returns null once the caller has been collected.
	 */
	private WeakReference<LoginCallback> callback;
	private WeakReference<ImageButton> closeButton;
	private WeakReference<WebView> webView;
	/**
	 * onPageStarted writes this on the UI thread, and JsBridge reads it on the background thread
	 * where the WebView runs interface methods; volatile makes the latest write visible there.
	 */
	private volatile String pageUrl;

	private LoginCallback getCallback() { return callback.get(); }

	/**
	 * Compares only the scheme and host (both ignoring case) and the port of the page with the
	 * configured login URL, so the path plays no part. Uri reports -1 for an absent port, so a
	 * login URL with no port and a page at an explicit :443 do not match. A null on either side
	 * gives false.
	 */
	private static boolean isLoginOrigin(String url)
	{
		String loginUrl = ServerConfigs.getTwLoginUrl();
		if (url == null || loginUrl == null)
		{
			return false;
		}
		Uri page = Uri.parse(url);
		Uri login = Uri.parse(loginUrl);
		return login.getScheme() != null && login.getScheme().equalsIgnoreCase(page.getScheme())
				&& login.getHost() != null && login.getHost().equalsIgnoreCase(page.getHost())
				&& login.getPort() == page.getPort();
	}

	public TwLoginPopup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onBackKey()
	{
		getCallback().onClose(cancelTag);
	}

	/**
	 * Must run before any other method here, because it sets the callback, the tags and the
	 * webView reference that the other methods dereference.
	 */
	public void init(ViewBase viewBase, LoginCallback callback, CallbackHolder successTag, CallbackHolder cancelTag)
	{
		super.attach(viewBase);
		popupType = PopupCtrl.PopupType.TwLogin;
		this.callback = new WeakReference<>(callback);
		this.successTag = successTag;
		this.cancelTag = cancelTag;
		ImageButton button;

		button = findViewById(R.id.close_btn);
		closeButton = new WeakReference<>(button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { getCallback().onClose(TwLoginPopup.this.cancelTag); }
		});

		WebView webView = findViewById(R.id.login_web);
		this.webView = new WeakReference<>(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsBridge(), "JSKicker");
		webView.setWebViewClient(new WebViewClient()
		{
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				pageUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Utils.logMessage("TwLoginPopup", "shouldOverrideUrlLoading(url=" + url + ")");
				// A redirect to the error prefix closes the popup with the cancel tag. Returning
				// false still lets the WebView load every URL itself, the error page included.
				if (url.startsWith("https://twitter.com/login/error"))
				{
					getCallback().onClose(TwLoginPopup.this.cancelTag);
				}
				return false;
			}
		});
	}

	@Override
	public void onFocusChanged(boolean hasFocus)
	{
		super.onFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Each time focus arrives the login page is loaded again, so the flow restarts from
			// its first page.
			String url = ServerConfigs.getTwLoginUrl();
			Utils.logMessage("TwLoginPopup", "loadUrl=" + url);
			webView.get().loadUrl(url);
		}
	}

	@Override
	public void destroy()
	{
		Utils.logMessage("TwLoginPopup", "destroy");
		// The tags are cleared first, so any callback that still fires afterwards passes null
		// tags.
		successTag = null;
		cancelTag = null;

		WebView web = webView.get();
		// Loading is stopped and the client is detached before teardown, so no further page events
		// update pageUrl or call onClose. The view is then removed from the pane before
		// WebView.destroy().
		web.stopLoading();
		web.setWebViewClient(null);
		pane.get().removeView(web);
		web.removeAllViews();
		web.destroy();

		super.destroy();
	}

	public class JsBridge
	{
		@JavascriptInterface public void runNativeFunc(String aFunction, String aRequest)
		{
			// The arguments carry access tokens, so only the function name is logged
			Utils.logMessage("TwLoginPopup", "runNativeFunc(func=" + aFunction + ")");
			// Success needs all three conditions: the function name accountinfo, a current page on
			// the login origin, and a JSON result of 1. For example, result "0", a null or
			// different function name, or a page on another host each end in onLoginFailed.
			if (null != aFunction && aFunction.equals("accountinfo") && isLoginOrigin(pageUrl))
			{
				JsonStore json = new JsonStore(aRequest);
				String resS = json.getString("result");
				// Integer.valueOf throws NumberFormatException for a non-numeric result, which
				// leaves this call without reaching either callback.
				if (resS != null && Integer.valueOf(resS) == 1)
				{
					// Six account fields are copied under the keys they have in the JSON. The
					// return after the success callback keeps onLoginFailed from also running.
					PropertyBag props = new PropertyBag();
					props.putString("tw_id", json.getString("tw_id"));
					props.putString("tw_name", json.getString("tw_name"));
					props.putString("tw_screen_name", json.getString("tw_screen_name"));
					props.putString("tw_access_token", json.getString("tw_access_token"));
					props.putString("tw_access_secret_token", json.getString("tw_access_secret_token"));
					props.putString("tw_profile_image_url", json.getString("tw_profile_image_url"));
					getCallback().onLoginSucceeded(props, successTag);
					return;
				}
			}
			getCallback().onLoginFailed(cancelTag);
		}
	}
}
