/*
 * Hosts the user profile popup: setup wires the notice and close buttons, the profile view and the
 * report view, and afterwards nearly every user action from those views is forwarded to a
 * UserProfPageCallback controller. Only weak references are kept, so the controller and the child
 * views must be held strongly elsewhere or get() returns null. A closed flag, set by the back key
 * or the close button, makes onResume skip all later refreshes. applyMenuType and fillMenu pass a
 * nickname and page index through PopupArgs so that a reopened profile list can scroll back to an
 * item.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.popup.PopupArgs;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;
import jp.co.telteno.kakooyo.view.NoticeIconView;
import jp.co.telteno.kakooyo.view.ReportListener;
import jp.co.telteno.kakooyo.view.ReportProblemView;

public class UserProfPopup extends PopupBase
    implements UserProfActions, ReportListener
{
    /**
     * Assigned only in setup, so any getController() call before setup dereferences a null
     * reference.
     */
    private WeakReference<UserProfPageCallback> controllerRef;
    private WeakReference<ReportProblemView> reportViewRef;
    private WeakReference<UserProfView> profViewRef;
    private WeakReference<ImageButton> closeButtonRef;
    public WeakReference<NoticeIconView> noticeIconRef;

    /**
     * Never reset to false in this class, so once it is set, onResume returns early from then on.
     */
    private boolean closed; // 閉じる操作の後はtrue

    public UserProfPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private UserProfPopup self() {
        return this;
    }

    private UserProfPageCallback getController() {
        return controllerRef.get();
    }

    @Override
    public void onShow() {
        getController().onShowEnd();
    }

    @Override
    public void onHide() {
        getController().onHideStart();
    }

    @Override
    public void onBackKey() {
        // The flag is set before the controller is notified, so an onResume triggered by a later
        // focus change already sees it.
        closed = true;
        getController().onShowStart();
    }

    @Override
    public void onRefresh() {
        getController().onStart();
    }

    @Override
    public AppRoot getHost() {
        return getAppContext();
    }

    //region 報告API
    @Override
    public void onSendRequested(boolean busy) {
        // Forwards the busy flag together with the report view, which is null here if that view
        // has been collected.
        getController().setReportState(reportViewRef.get(), busy);
    }

    @Override
    public void sendMessage(String twitterUserId, String displayName)
    {
        // Packs the target user's id and display name. The report entry holds the WeakReference
        // itself, not the view, so the receiver has to call get().
        PropertyBag tag = new PropertyBag();
        tag.putString("tw_id", twitterUserId);
        tag.putString("tw_name", displayName);

        tag.putObject("report", reportViewRef);

        getController().setLoadListener(tag);
    }
    //endregion

    //region リンク遷移
    // ヘルプ
    @Override
    public void openHelp(String param) {
        getController().openHelp(param);
    }

    // プロフィール
    @Override
    public void openProfile(String param) {
        getController().openProfile(param);
    }

    @Override
    public void openSettings(String param) {
        getController().openSettings(param);
    }

    // 報告
    @Override
    public void openReport(String param) {
        getController().openReport(param);
    }

    @Override
    public void updateItem(CanvasInfo info) {
        getController().updateItem(info);
    }
    //endregion

    //region ユーザアクション
    @Override
    public void updateState(UserInfo who, boolean follow) {
        getController().updateState(who, follow);
    }

    @Override
    public void requestPlay(CanvasView.CanvasMode mode, String id) {
        getController().requestPlay(mode, id);
    }
    //endregion

    @Override
    public void destroy() {
        // Releases the profile view's account copy and its pages before the base class tears down.
        getProfView().release();
        super.destroy();
    }

    //region フォーカス関連
    @Override
    public void onFocusChanged(boolean focus) {
        super.onFocusChanged(focus);
        // Each focus change runs the same refresh as onResume, then lets the profile view refresh
        // its account copy and show the current page.
        onResume();
        getProfView().onShowChanged(focus);
    }

    @Override
    public void onWindowFocus(boolean focus) {
        super.onWindowFocus(focus);
        getProfView().onPageResumed(focus);
    }

    @Override
    public void setPaneClickable(boolean clickable) {
        super.setPaneClickable(clickable);
        // The flag has no effect here, because refreshCurrentPage ignores it and always asks the
        // current page to load.
        getProfView().refreshCurrentPage(clickable);
    }

    @Override
    public void setPaneSelected(boolean selected) {
        super.setPaneSelected(selected);
        // Any selection change, true or false, ends in onHide on the current page, because
        // onPageHidden ignores its argument.
        getProfView().onPageHidden(selected);
    }

    @Override
    public void onResume() {
        if (closed) {
            return;
        }

        NoticeIconView noticeIcon = noticeIconRef.get();
        // The notice icon and the showPopup request apply only when the displayed profile is the
        // logged-in account. For any other user the icon is made invisible but still takes its
        // layout space.
        if (getAppContext().accountManager.matchesId(getProfView().userInfo.twitterId)) {
            noticeIcon.setVisibility(View.VISIBLE);
            getController().showPopup(self());
        }
        else {
            noticeIcon.setVisibility(View.INVISIBLE);
        }

        getProfView().refreshViews();
    }
    //endregion

    @Override
    public void fillMenu(PopupArgs args) {
        // Reads back what applyMenuType stored: null args and args of another popup type are
        // ignored.
        if (args == null) {
            return;
        }

        if (args.type != popupType) {
            return;
        }

        // The cast assumes that data is a UserProfInfo whenever the type matches. A null info or a
        // null nickname leaves title and extra unchanged, and a set title is consumed by the list
        // page's next empty-cache load.
        UserProfInfo info = (UserProfInfo) args.data;
        if (info != null && info.nickname != null) {
            getProfView().title = info.nickname;
            getProfView().extra = info.rank;
        }
    }

    @Override
    public void applyMenuType(PopupArgs args, String nickname) {
        // Stores the profile id and, when a nickname is given, the cache's pageIndex as rank. For
        // example, nickname "a" with pageIndex 3 later makes the list load from offset 3 and
        // scroll "a" to the top.
        args.type = popupType;

        UserProfInfo info = new UserProfInfo();
        info.userId = getProfView().userInfo.twitterId;
        if (nickname != null) {
            info.nickname = nickname;
            info.rank = getProfView().cache.pageIndex;
        }

        args.data = info;
    }

    public UserProfView getProfView() {
        return profViewRef.get();
    }

    @Override
    public void loadPage(UserProfView sender, int offset, int count, String userId, ScrollPosition scMode,
                         boolean resume, boolean silent, CallbackHolder holder)
    {
        getController().loadPage(sender, offset, count, userId, scMode, resume, silent, holder);
    }

    @Override
    public void setView(UserProfView sender, UserProfView.PageType page) {
        getController().setView(sender, page);
    }

    @Override
    public void onTagChanged(String nickname) {
        getProfView().updateUserName(nickname);
    }

    public void setup(ViewBase base, UserProfPageCallback controller, AccountInfo user)
    {
        // Must run before any other call, because it is the only place where the controller and
        // child references and the popup type are assigned.
        super.attach(base);

        // fillMenu compares args.type with this value and applyMenuType writes it, so both depend
        // on setup having run.
        popupType = PopupCtrl.PopupType.UserProf;

        controllerRef = new WeakReference<>(controller);

        {
            // 通知ボタン
            NoticeIconView obj = (NoticeIconView) findViewById(R.id.notice_btn);
            noticeIconRef = new WeakReference<>(obj);
            obj.findViews();
            // A tap calls onEnd and then hidePopup on the controller, in that order.
            obj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getController().onEnd();
                    getController().hidePopup(self());
                }
            });
            obj.setMarkerVisible(false);
        }

        {
            // 閉じるボタン
            ImageButton obj = (ImageButton) findViewById(R.id.close_btn);
            closeButtonRef = new WeakReference<>(obj);
            obj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This does the same as onBackKey: mark closed first, then notify.
                    closed = true;

                    getController().onShowStart();
                }
            });
        }

        {
            UserProfView obj = (UserProfView) findViewById(R.id.user_prof_view);
            profViewRef = new WeakReference<>(obj);
            // bind copies the account and registers the profile pages, so getProfView() is only
            // usable after this block.
            obj.bind(this, user);
        }

        {
            ReportProblemView obj = (ReportProblemView) findViewById(R.id.report_problem);
            reportViewRef = new WeakReference<>(obj);
            obj.bind(this);
        }
    }
}
