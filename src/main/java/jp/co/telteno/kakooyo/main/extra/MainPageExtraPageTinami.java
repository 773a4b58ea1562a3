/*
 * Hosts a WebView that shows a configured server page and lets that page call back into the app.
 * attachExtra wires the back and close buttons, enables JavaScript, registers JsBridge under the
 * name JSKicker and stores the page URL in pendingUrl, which the first onActiveChanged call loads.
 * The WebViewClient records the current URL as navigation proceeds. JsBridge checks that URL's
 * origin before acting on an upload request, which opens the gallery page, or an openurl request,
 * which passes a URL to Utils.openUrl. release stops and destroys the WebView.
 */
package jp.co.telteno.kakooyo.main.extra;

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
import jp.co.telteno.kakooyo.ServerConfigs;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.extra.gallery.GalleryItem;
import jp.co.telteno.kakooyo.main.extra.gallery.MainPageExtraPageGallery;
import jp.co.telteno.kakooyo.model.JsonStore;

public class MainPageExtraPageTinami extends MainPageExtraPageBase {
    private WeakReference<ImageButton> backButton;
    private WeakReference<ImageButton> closeButton;
    private WeakReference<WebView> webView;
    /**
     * Written by the WebViewClient callbacks on the UI thread and read by JsBridge, whose methods
     * WebView runs on a separate thread; volatile makes the latest write visible to that thread.
     */
    private volatile String currentPageUrl;

    /**
     * URL still waiting to be loaded. attachExtra sets it and the first onActiveChanged call
     * clears it, so the page is loaded only once.
     */
    public String pendingUrl;

    public MainPageExtraPageTinami(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void attachExtra(MainPageExtra extra) {
        super.attachExtra(extra);

        entryType = MainPageExtra.PageType.Tinami;

        // 戻る
        ImageButton backImageButton = (ImageButton) findViewById(R.id.back_btn);
        backButton = new WeakReference<ImageButton>(backImageButton);
        backButton.get().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return ;
                }
                // The back button walks the WebView history. It starts invisible, and
                // onPageFinished shows it only when there is history to go back to.
                if (webView.get().canGoBack()) {
                    webView.get().goBack();
                }
            }
        });
        backImageButton.setVisibility(View.INVISIBLE);

        // 閉じる
        ImageButton closeImageButton = (ImageButton) findViewById(R.id.close_btn);
        closeButton = new WeakReference<ImageButton>(closeImageButton);
        closeButton.get().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return ;
                }
                // コンテンツページを閉じる
                getExtra().popPage(false);
            }
        });

        // WebView
        WebView wv = (WebView) findViewById(R.id.tinami_web);
        webView = new WeakReference<WebView>(wv);
        webView.get().getSettings().setJavaScriptEnabled(true);
        webView.get().addJavascriptInterface(new JsBridge(), "JSKicker");
        webView.get().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The URL is updated when a page starts loading as well as when it finishes, so a
                // bridge call made after navigation begins is checked against the new page's
                // origin.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                currentPageUrl = url;
                Utils.logMessage("MainPageExtraTinami", "onPageFinished(url=" + url + ")");
                // After each load, the back button's visibility follows whether the WebView has
                // history.
                if (webView.get().canGoBack()) {
                    backButton.get().setVisibility(View.VISIBLE);
                } else {
                    backButton.get().setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Utils.logMessage("MainPageExtraTinami", "shouldOverrideUrlLoading(url=" + url + ")");
                // Loads the requested URL in this same WebView, so links stay inside the page and
                // are not handed to another app.
                webView.loadUrl(url);
                return false;
            }
        });

        // 読み込みはページが見えたとき
        pendingUrl = ServerConfigs.uploadEndpoints.getPageUrl();
    }

    /**
     * Loads pendingUrl on the first call whether active is true or false, then clears it. Becoming
     * active also hides the main view's progress view, and onLoadingChanged shows it again when
     * loading starts.
     */
    @Override
    public void onActiveChanged(boolean active) {
        if (pendingUrl != null) {
            Utils.logMessage("MainPageExtraTinami", "loadUrl=" + pendingUrl);
            webView.get().loadUrl(pendingUrl);
            pendingUrl = null;
        }
        if (active) {
            getMainView().getProgressView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        if (loading) {
            getMainView().getProgressView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        // WebViewを解放
        WebView wv = webView.get();
        // Loading is stopped and the client detached so no further callbacks reach this page. The
        // WebView is removed from this layout and its in-memory cache cleared, with false leaving
        // disk files. destroy comes last, and the WebView must not be used after it.
        wv.stopLoading();
        wv.setWebViewClient(null);
        removeView(wv);
        wv.removeAllViews();
        wv.clearCache(false);
        wv.destroy();
        super.release();
    }

    /**
     * URLs count as the same origin when the scheme and host match, ignoring case, and the ports
     * are equal. Uri.getPort returns -1 when no port is given, so an explicit port 443 compared
     * with a base that has no port is 443 against -1 and fails. A null on either side, or a URL
     * without a scheme or host, gives false.
     */
    private static boolean isSameOrigin(String url, String baseUrl) {
        if (url == null || baseUrl == null) {
            return false;
        }
        Uri u = Uri.parse(url);
        Uri b = Uri.parse(baseUrl);
        return u.getScheme() != null && u.getScheme().equalsIgnoreCase(b.getScheme())
                && u.getHost() != null && u.getHost().equalsIgnoreCase(b.getHost())
                && u.getPort() == b.getPort();
    }

    // JavaScriptから呼び出されるブリッジ
    public class JsBridge {
        /**
         * Entry point that the page calls through JSKicker with a function name and a JSON
         * argument string. A call with a null name, or made while the current page is not on the
         * configured page's origin, is dropped, and an unknown name does nothing.
         */
        @JavascriptInterface
        public void runNativeFunc(String func, String args) {
            Utils.logMessage("MainPageExtraTinami", "runNativeFunc(func=" + func + "/args=" + args + ")");
            if (func == null) {
                return;
            }
            if (!isSameOrigin(currentPageUrl, ServerConfigs.uploadEndpoints.getPageUrl())) {
                return;
            }
            if (func.equals("upload")) {
                // 画像投稿
                if (getMainView().hasPendingWork()) {
                    return ;
                }
                // The upload request's values are stored in GalleryItem fields: apiurl in title,
                // token in date, width and height in canvas, maxsize in index and backurl in path.
                // A non-numeric width, height or maxsize makes Integer.valueOf throw
                // NumberFormatException out of this method.
                JsonStore j = new JsonStore(args);
                GalleryItem next = new GalleryItem();
                next.title = j.getString("apiurl");
                next.date = j.getString("token");
                String width = j.getString("width");
                String height = j.getString("height");
                // canvas is set only when both width and height are non-null.
                if (width != null && height != null) {
                    next.canvas.set(Integer.valueOf(width).intValue(), Integer.valueOf(height).intValue());
                }
                String maxSize = j.getString("maxsize");
                if (maxSize != null) {
                    next.index = Integer.valueOf(maxSize);
                }
                next.path = j.getString("backurl");

                // ギャラリーを開く
                MainPageExtraPageGallery gallery = (MainPageExtraPageGallery)getExtra().createPage(MainPageExtra.PageType.Gallery);
                gallery.open(getExtra(), next);
                getExtra().pushPage(gallery, Orientation.Vertical);
            } else if (func.equals("openurl")) {
                // URLを開く
                JsonStore j = new JsonStore(args);
                String url = j.getString("url");
                if (url != null) {
                    Utils.openUrl(getMainView().getActivity(), url);
                }
            }
        }
    }
}
