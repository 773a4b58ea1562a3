/*
 * Shows the signed-in user's profile inside the extra page stack and serves as the profile view's
 * action handler. attachExtra finds the return button, the notice icon and the profile view, keeps
 * them in weak references and binds the profile view with this page. The profile view's requests
 * are forwarded to the main view or its popup manager. Most handlers return early while the main
 * view reports pending work. applyType and applyCellInfo save and restore the shown user name and
 * page index through a MyPageState held in a SavedEntry.
 */
package jp.co.telteno.kakooyo.main.extra.mypage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.extra.MainPageExtra;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageBase;
import jp.co.telteno.kakooyo.main.extra.SavedEntry;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.popup.PopupArgs;
import jp.co.telteno.kakooyo.popup.followerlist.FollowerListCallback;
import jp.co.telteno.kakooyo.popup.followlist.FollowListCallback;
import jp.co.telteno.kakooyo.popup.noticelist.NoticeListListener;
import jp.co.telteno.kakooyo.popup.onlinecanvasinfo.OnlineCanvasInfoController;
import jp.co.telteno.kakooyo.popup.userprof.UserProfActions;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPageCallback;
import jp.co.telteno.kakooyo.popup.userprof.UserProfView;
import jp.co.telteno.kakooyo.view.NoticeIconView;

public class MainPageExtraPageMyPage extends MainPageExtraPageBase implements UserProfActions {
    /**
     * These weak references are set only in attachExtra, so every method that dereferences them
     * assumes attachExtra has already run and the view is still alive; a cleared reference gives
     * null and a NullPointerException.
     */
    private WeakReference<ImageButton> returnButtonRef;
    public WeakReference<NoticeIconView> noticeIconRef;
    private WeakReference<UserProfView> userProfViewRef;

    public MainPageExtraPageMyPage(Context context, AttributeSet as) {
        super(context, as);
    }

    @Override
    public void attachExtra(MainPageExtra extra) {
        super.attachExtra(extra);
        // applyCellInfo compares saved entries against this value, so only entries saved by a
        // MyPage are restored here.
        entryType = MainPageExtra.PageType.MyPage;
        ImageButton returnButton = (ImageButton) findViewById(R.id.return_btn);
        returnButtonRef = new WeakReference<>(returnButton);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While other work is pending the tap is dropped, not queued; the same guard opens
                // most handlers below.
                if (getMainView().hasPendingWork()) {
                    return;
                }

                // false pops this page alone, whereas the logout callback in onShow passes true.
                getExtra().popPage(false);
            }
        });

        NoticeIconView noticeIcon = (NoticeIconView) findViewById(R.id.notice_btn);
        noticeIconRef = new WeakReference<>(noticeIcon);
        noticeIcon.findViews();
        noticeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMainView().hasPendingWork()) {
                    return;
                }
                // The cast requires the main view to implement NoticeListListener, or it throws
                // ClassCastException. The list is shown before the read request is sent.
                getMainView().getPopupManager().showNoticeList((NoticeListListener) getMainView());
                getExtra().requestReadNotice();
            }
        });
        // The notice marker starts hidden when the page is attached.
        noticeIcon.setMarkerVisible(false);

        UserProfView userProfView = (UserProfView) findViewById(R.id.user_prof_view);
        userProfViewRef = new WeakReference<>(userProfView);
        // Binding passes this page as the receiver of the view's actions, together with the
        // session's account manager.
        userProfView.bind(this, getSession().accountManager);
    }

    @Override
    public void applyCellInfo(SavedEntry savedEntry) {
        // A null entry, or one saved by another page type, leaves the view untouched.
        if (savedEntry == null || savedEntry.entry != entryType) {
            return;
        }

        // The payload must be a MyPageState, or the cast throws. A null payload or null userName
        // restores nothing.
        MyPageState state = (MyPageState) savedEntry.payload;
        if (state != null && state.userName != null) {
            getUserProfView().title = state.userName;
            getUserProfView().extra = state.pageIndex;
        }
    }

    @Override
    public void applyType(SavedEntry savedEntry, String extra) {
        // If extra is "abc" and the view's cache is on page 2, the payload becomes ("abc", 2). A
        // null extra stores a state with a null userName and pageIndex 0, which applyCellInfo
        // skips.
        savedEntry.entry = entryType;
        MyPageState state = new MyPageState();
        String userName = extra;
        if (userName != null) {
            state.userName = userName;
            state.pageIndex = getUserProfView().cache.pageIndex;
        }
        savedEntry.payload = state;
    }

    public UserProfView getUserProfView() {
        return userProfViewRef.get();
    }

    @Override
    public void onTitleChanged(String title) {
        getUserProfView().updateUserName(title);
    }

    @Override
    public void onReady() {
        // Refreshes the profile from the account manager before redrawing, then asks the extra to
        // check for notices.
        getUserProfView().userInfo.copyFrom(getSession().accountManager, false);
        getUserProfView().refreshViews();
        getExtra().requestCheckNotice();
    }

    @Override
    public void onShow() {
        if (getMainView().hasPendingWork()) {
            return;
        }

        // Logs out; once the logout is done, the whole page stack pops (true). The return button
        // pops only this page (false).
        getMainView().twLogout(new CallbackHolder(null) {
            @Override
            public void handle(Object value) {
                getExtra().popPage(true);
            }
        });
    }

    @Override
    public void onHide() {
        if (getMainView().hasPendingWork()) {
            return;
        }

        getMainView().getPopupManager().showFollowList((FollowListCallback) getMainView());
    }

    @Override
    public void onRefresh() {
        if (getMainView().hasPendingWork()) {
            return;
        }

        getMainView().getPopupManager().showFollowerList((FollowerListCallback) getMainView());
    }

    @Override
    public void updateState(UserInfo info, boolean add) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        // true adds a follow for the user and false removes it.
        if (add) {
            getMainView().addFollow(info);
        } else {
            getMainView().removeFollow(info);
        }
    }

    @Override
    public void updateItem(CanvasInfo item) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        getMainView().shareCanvas(item, true);
    }

    @Override
    public void sendMessage(String userId, String title) {
    }

    @Override
    public void requestPlay(CanvasView.CanvasMode mode, String contentId) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        // Live drawing goes through a confirmation first; every other mode launches directly with
        // resume info built for the same content id.
        if (mode == CanvasView.CanvasMode.DrawLive) {
            getMainView().enqueueConfirmOnlineDraw(contentId);
        } else {
            getMainView().enqueueLaunchCanvas(mode, contentId, null, getMainView().buildResumeInfo(contentId), null, null, null);
        }
    }

    @Override
    public void openProfile(String name) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        getMainView().getPopupManager().showUserProf((UserProfPageCallback) getMainView(), name, (PopupArgs) null);
    }

    @Override
    public void openHelp(String title) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        getMainView().requestAddHeart(title);
    }

    @Override
    public void openSettings(String settings) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        getMainView().getPopupManager().showOnlineCanvasInfo((OnlineCanvasInfoController) getMainView(), settings);
    }

    @Override
    public void openReport(String url) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        Utils.openUrl(getMainView().getActivity(), url);
    }

    @Override
    public void loadPage(UserProfView view, int type, int refresh, String title,
                         ScrollPosition position, boolean force, boolean autoReload,
                         CallbackHolder callback) {
        // Only automatic reloads are dropped while work is pending; explicit loads go ahead even
        // when busy.
        if (autoReload && getMainView().hasPendingWork()) {
            return;
        }

        // The title is recorded before the load starts, so pendingUserName holds the most recent
        // request even if that load does not complete.
        pendingUserName = title;

        getMainView().getPopupManager().loadUserProfList(view, type, refresh, title, position, force, callback);
    }

    /**
     * Null until loadPage is first called.
     */
    public String pendingUserName;

    @Override
    public void setView(UserProfView userProfView, UserProfView.PageType type) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        getMainView().getPopupManager().changeUserProfPage(userProfView, type);
    }

    /**
     * This and the next three callbacks pass their flag to the profile view without the
     * pending-work guard.
     */
    @Override
    public void onSelectedChanged(boolean value) {
        getUserProfView().onPageHidden(value);
    }

    @Override
    public void onFocusChanged(boolean value) {
        getUserProfView().refreshCurrentPage(value);
    }

    @Override
    public void onActiveChanged(boolean value) {
        // Each activation runs onReady again, which refreshes the profile data and re-requests the
        // notice check before the flag is forwarded.
        onReady();
        getUserProfView().onShowChanged(value);
    }

    @Override
    public void onLoadingChanged(boolean value) {
        getUserProfView().onPageResumed(value);
    }

    @Override
    public AppRoot getHost() {
        return getSession();
    }

    @Override
    public void release() {
        Utils.logMessage("MainPageExtraPageMyPage", "destroy");
        // The profile view is released before the base class releases the page.
        getUserProfView().release();
        super.release();
    }
}
