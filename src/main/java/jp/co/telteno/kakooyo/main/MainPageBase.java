/*
 * Base view for a main page, holding its index, name, kind, active flag, session data and canvas
 * filter. It reaches the activity, the AppRoot, the HTTP control and the progress view only
 * through a weakly held MainView. attach must therefore be called before any of those getters.
 * Lifecycle, search, title and banner hooks here are empty, for subclasses to override. saveState
 * records the page kind.
 */
package jp.co.telteno.kakooyo.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.HttpCtrl;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.CanvasFilter;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.view.KKProgressView;

public class MainPageBase extends LinearLayout {

    public int pageIndex;
    public String pageName;
    /**
     * The page kind; saveState copies it into SavedState.
     */
    public MainView.PageKind pageListener;

    private WeakReference<MainView> mainView;

    // -- view status
    public boolean active;

    /**
     * Each page instance gets its own session and filter objects.
     */
    public BaseSession data = new BaseSession();
    public CanvasFilter state = new CanvasFilter();

    public MainPageBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainView getMainView() {
        return mainView.get();
    }

    public void attach(MainView mainView) {
        this.mainView = new WeakReference<>(mainView);
    }

    public ActivityBase getActivity() {
        return getMainView().getActivity();
    }

    public void onTitleChanged(String tag) {
    }

    public void onCreate() {
    }

    public AppRoot getPageController() {
        return getMainView().getBaseManager();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * By default the page reports that it has nothing to go back to.
     */
    public boolean canGoBack() {
        return false;
    }

    public HttpCtrl getSessionInfo() {
        return getPageController().api;
    }
    /**
     * ProgressViewを取得する
     */
    public KKProgressView getProgressView() {
        return getMainView().getProgressView();
    }

    public void restoreState(SavedState state) {
    }


    /**
     * Only the page kind is written into the shared SavedState here.
     */
    public void saveState(SavedState state, String tag) {
        state.pageListener = pageListener;
    }

    //--------------------------------------------------------------
    // イベント
    //--------------------------------------------------------------

    /**
     * 検索完了イベントを処理する
     */
    public void onQueryChanged(String query) {
    }

    public void onPageShowStart() {
    }

    public void onPageShowEnd() {
    }

    //--------------------------------------------------------------
    // ページ内
    //--------------------------------------------------------------

    public void openSearch() {
    }

    public void clearSearchResult() {
    }

    /**
     * Moves the bar to the frame computeSlide gives for its current searchMode; a null bar is
     * ignored.
     */
    public void animateSearchBar(MainSearchBar v) {
        if (v != null) {
            FloatRect r = v.computeSlide(v.searchMode);
            Utils.applyLayout(v, r.getSize(), r.getOrigin());
        }
    }

    public void closeBanner() {
    }
}
