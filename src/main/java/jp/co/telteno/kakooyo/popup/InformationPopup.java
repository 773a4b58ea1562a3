/*
 * Shows an optional title and a web page, and loads the page URL each time the popup gains focus.
 * Any link the page follows is sent to Utils.openUrl instead of being loaded in place. The pane is
 * 80% of the view base on phones and takes fixed dimension resources on tablets, and
 * shouldAdjustSize returns false. destroy stops and removes the WebView before the base teardown.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * Popup that shows a title and a web page; both closing and onBackKey report onOpen.
 */
public class InformationPopup extends PopupBase {

	public InformationPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private OpenListener getCallback() {
		return callback.get();
	}

	@Override
	public void onBackKey() {
		getCallback().onOpen();
	}

	public void init(ViewBase base, OpenListener callback, String title, String url) {
		attach(base);

		popupType = PopupCtrl.PopupType.Information;

		this.callback = new WeakReference<OpenListener>(callback);

		WeakReference<ImageButton> refCloseButton = new WeakReference<ImageButton>(
				(ImageButton)findViewById(R.id.close_btn));
		closeButton = refCloseButton;
		refCloseButton.get().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCallback().onOpen();
			}
		});

		WeakReference<TextView> refTitleView = new WeakReference<TextView>(
				(TextView)findViewById(R.id.title_text));
		titleView = refTitleView;
		TextView tv = refTitleView.get();

		// A null title leaves whatever text the layout gives title_text.
		if (title != null) {
			tv.setText(title);
		}

		WeakReference<WebView> refWebView = new WeakReference<WebView>(
				(WebView)findViewById(R.id.info_web));
		webView = refWebView;
		WebView wv = refWebView.get();

		WebSettings sets = wv.getSettings();
		sets.setJavaScriptEnabled(true);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utils.logMessage("InformationPopup", "shouldOverrideUrlLoading(url="+ url +")");
				Utils.openUrl(getActivity(), url);
				return true;
			}
		});

		// Stored last and read only on focus; a null url means the WebView is never loaded.
		this.url = url;
	}

	@Override
	public void onFocusChanged(boolean focus) {
		super.onFocusChanged(focus);
		if (focus) {
			if (url != null) {
				// Each focus gain calls loadUrl again, so the page reloads and its scroll position
				// is lost.
				webView.get().loadUrl(url);
			}
		}
	}

	@Override
	public boolean shouldAdjustSize() {
		return false;
	}

	@Override
	public void destroy() {
		Utils.logMessage("InformationPopup", "destroy");

		WebView wv = webView.get();
		wv.stopLoading();
		wv.setWebViewClient(null);

		pane.get().removeView(wv);
		wv.removeAllViews();
		wv.destroy();

		super.destroy();
	}

	@Override
	public int[] getPaneSize() {
		int size[] = new int[2];
		if (!getActivity().isPad) {
			// スマフォの場合は画面に合わせた大きさとする
			size[0] = getViewBase().getWidth() * 8/10;
			size[1] = getViewBase().getHeight() * 8/10;
		}
		else {
			Resources res = getResources();
			// On tablets the size comes from dimension resources and does not depend on the view
			// base.
			size[0] = res.getDimensionPixelSize(R.dimen.popup_w);
			size[1] = res.getDimensionPixelSize(R.dimen.popup_h);
		}
		return size;
	}

	// コンテキスト
	private WeakReference<OpenListener> callback;
	private String url;

	// 内部パーツの参照
	private WeakReference<ImageButton> closeButton;
	private WeakReference<TextView> titleView;
	private WeakReference<WebView> webView;
}
