/*
 * Banner strip that hosts a WebView with JavaScript enabled. Page script can ask the app to start
 * a canvas through a bridge named "JSKicker", and every link the page follows is opened with
 * Utils.openUrl instead. init wires the WebView, the bridge and the close button to the owning
 * MainPageBase, and it must come before loadBanner and destroy. loadBanner loads a URL, sizes the
 * strip to a height given in dp and shows it. destroy stops and tears down the WebView.
 */
package jp.co.telteno.kakooyo.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.lib.Utils;

public class MainPageBanner extends LinearLayout {

    // create / destroy
    private WeakReference<MainPageBase> pageBase;   //ページコントローラ

    // view -- webView
    private WeakReference<WebView> webView;  //WEBビュー
    private WeakReference<ImageButton> closeButton; //バナー閉じるボタン

    //--------------------------------------------------------------
    // ネイティブ関数
    //--------------------------------------------------------------

    public class JsBridge {

        // カンバス起動
        @JavascriptInterface
        public void runNativeFunc(String func, String args) {
            // Only "canvasstartup" is acted on. args is parsed as JSON, and a canvas is created
            // with the given "key" and no StateRecord only when "result" is 1, the key exists and
            // MainView has no pending work. A non-numeric result makes Integer.valueOf throw
            // NumberFormatException.
            Utils.logMessage("MainPageBanner", "runNativeFunc(func=" + func + "/args=" + args + ")");
            if (func != null && func.equals("canvasstartup")) {
                JsonStore stor = new JsonStore(args);
                String result = stor.getString("result");
                if (result != null && Integer.valueOf(result) == 1) {
                    String key = stor.getString("key");
                    if (key != null && !getMainView().hasPendingWork()) {
                        getMainView().intentCreate(key, (StateRecord) null);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------
    // ライフサイクル
    //--------------------------------------------------------------

    public MainPageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPageBase getPageBase() {
        return pageBase.get();
    }

    public void init(MainPageBase pageBase) {
        this.pageBase = new WeakReference(pageBase);

        // view
        WebView vwebView = (WebView)findViewById(R.id.banner_web);
        this.webView = new WeakReference(vwebView);

        WebSettings settings = vwebView.getSettings();
        settings.setJavaScriptEnabled(true);
        vwebView.addJavascriptInterface(new JsBridge(), "JSKicker");

        vwebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.logMessage("MainPageBanner", "shouldOverrideUrlLoading(url=" + url + ")");
                Utils.openUrl(getPageBase().getActivity(), url);
                return true;
            }
        });

        ImageButton vclose = (ImageButton) findViewById(R.id.banner_close_btn);
        closeButton = new WeakReference(vclose);
        vclose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getPageBase().closeBanner();
            }
        });
    }

    public MainView getMainView() {
        return getPageBase().getMainView();
    }

    public void loadBanner(String url, int height_dp) {
        // webView is null only before init; after init the weak reference is read without a null
        // check.
        if (webView == null)    {
            return;
        }
        webView.get().loadUrl(url);
        Utils.logMessage("MainPageBanner", "BANNER LOAD = " + url);
        // Converts dp to pixels and truncates. For example, height_dp 50 at density 3.0 gives 150
        // px; the width is passed as -1.0f.
        float density = getResources().getDisplayMetrics().density;
        FloatSize size = new FloatSize(-1.0f, (int)(density * height_dp));
        Utils.applyLayout(this, size, null);
        setVisibility(View.VISIBLE);
    }

    public void destroy() {
        Utils.logMessage("MainPageBanner", "destroy!");
        // Loading is stopped and the client detached before the view is removed and destroyed, so
        // no late URL callback reaches openUrl.
        WebView vwebView = webView.get();
        vwebView.stopLoading();
        vwebView.setWebViewClient(null);
        final FrameLayout rootLayout = (FrameLayout) findViewById(R.id.banner_root);
        if (rootLayout != null) {
            rootLayout.removeView(vwebView);
        }
        vwebView.removeAllViews();
        vwebView.destroy();
    }
}
