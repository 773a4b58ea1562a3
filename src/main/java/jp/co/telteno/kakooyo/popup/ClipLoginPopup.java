/*
 * Hosts a login web page in a popup and turns what that page reports into calls on an
 * InputListener. init wires the close button, enables JavaScript, exposes ClipLoginJsBridge to the
 * page as JSKicker, and sends each link the page tries to follow to Utils.openUrl instead of
 * loading it in place. Each time the popup gains focus, the login URL from ServerConfigs is loaded
 * again. The page answers through runNativeFunc, which passes either a normalized ticket with the
 * ticketSource given to init, or two nulls, to onInput. destroy drops ticketSource and tears the
 * WebView down.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.graphics.Color;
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
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.JsonStore;

public class ClipLoginPopup extends PopupBase {

	public ClipLoginPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is held only through the WeakReference set in init, so this must not be reached
	 * before init has run.
	 */
	private InputListener getCallback() {
		return callback.get();
	}

	/**
	 * onBackKey is treated as a cancel, the same as pressing the close button.
	 */
	@Override
	public void onBackKey() {
		getCallback().onCancel();
	}

	/**
	 * Must run once after inflation and before any focus, back-key or click event, since those
	 * read callback and webView, which are set here.
	 */
	public void init(ViewBase base, InputListener callback, CallbackHolder ticketSource) {
		attach(base);

		popupType = PopupCtrl.PopupType.ClipLogin;

		this.callback = new WeakReference<InputListener>(callback);
		this.ticketSource = ticketSource;

		WeakReference<ImageButton> refCloseButton = new WeakReference<ImageButton>(
				(ImageButton)findViewById(R.id.close_btn));
		closeButton = refCloseButton;
		refCloseButton.get().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCallback().onCancel();
			}
		});

		WeakReference<WebView> refWebView = new WeakReference<WebView>(
				(WebView)findViewById(R.id.login_web));
		webView = refWebView;
		WebView wv = refWebView.get();

		WebSettings sets = wv.getSettings();
		sets.setJavaScriptEnabled(true);

		// Makes runNativeFunc callable from page scripts under the name JSKicker; this relies on
		// JavaScript being enabled just above.
		wv.addJavascriptInterface(new ClipLoginJsBridge(), "JSKicker");

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utils.logMessage("ClipLoginPopup", "shouldOverrideUrlLoading(url="+ url +")");
				Utils.openUrl(getActivity(), url);
				return true;
			}
		});

		wv.setBackgroundColor(Color.BLACK);
	}

	@Override
	public void onFocusChanged(boolean focus) {
		super.onFocusChanged(focus);
		// Reloads the login page on each focus gain, so coming back to the popup starts the login
		// over.
		if (focus) {
			loadLoginPage();
		}
	}

	@Override
	public void destroy() {
		Utils.logMessage("ClipLoginPopup", "destroy");

		// After this, a bridge call that still arrives passes null as the source to onInput.
		ticketSource = null;

		WebView wv = webView.get();
		// Loading is stopped and the client detached before the view is removed from pane and
		// destroyed, so page callbacks do not reach a popup being torn down.
		wv.stopLoading();
		wv.setWebViewClient(null);

		pane.get().removeView(wv);
		wv.removeAllViews();
		wv.destroy();

		super.destroy();
	}

	public void loadLoginPage() {
		String loginUrl = ServerConfigs.LoginUrls.getUrl();
		Utils.logMessage("ClipLoginPopup", "loadUrl="+ loginUrl);

		WebView wv = webView.get();
		wv.loadUrl(loginUrl);
	}

	// HTML側から呼ばれるJavaScriptインタフェース
	public class ClipLoginJsBridge {
		/**
		 * WebView calls this on its own background thread, not the UI thread, so the listener
		 * calls below run there too.
		 */
		@android.webkit.JavascriptInterface
		public void runNativeFunc(String funcName, String arg) {
			// 引数にはチケットが含まれるためログには出さない
			Utils.logMessage("ClipLoginPopup", "runNativeFunc(func="+ funcName +")");

			// Any other function name, null included, is treated as a confirmation through
			// onConfirm.
			if (funcName==null || !funcName.equals("ticket")) {
				getCallback().onConfirm();
				return;
			}
			// パラメータの解析
			JsonStore jp = new JsonStore(arg);
			String value;

			value = jp.getString("result");
			// result must parse as the integer 1: "1" goes on, while "0" or a missing result gives
			// onInput(null, null). A non-numeric value makes Integer.valueOf throw
			// NumberFormatException.
			if (value==null || Integer.valueOf(value).intValue() != 1) {
				// エラー時にはチケットを取得しない
				getCallback().onInput(null, null);
				return;
			}

			// The ticket goes through Utils.normalizeString with 1, and a null result is handled
			// like a failed login.
			value = Utils.normalizeString(jp.getString("ticket"), 1);
			if (value == null) {
				getCallback().onInput(null, null);
				return;
			}

			// コントローラへチケットを伝達
			getCallback().onInput(value, ticketSource);
		}
	}

	// コンテキスト
	private WeakReference<InputListener> callback;
	/**
	 * Kept as a strong reference, unlike callback, and handed back unchanged with each accepted
	 * ticket.
	 */
	private  CallbackHolder ticketSource;

	// 内部パーツの参照
	private WeakReference<ImageButton> closeButton;
	private WeakReference<WebView> webView;
}
