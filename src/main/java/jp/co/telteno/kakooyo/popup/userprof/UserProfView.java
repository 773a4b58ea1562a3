/*
 * Shows one user's profile: a header with icon, name and buttons whose visibility depends on
 * whether the profile is the logged-in account, plus a section bar that switches between a canvas
 * list page and a detail page. bind must run first, because it copies the account, stores the
 * controller and registers both pages in PageType order so that pages.get(ordinal) resolves each
 * type. Button taps and section changes go to the UserProfActions controller. The RankingResult
 * cache and the title/extra pair carry loading state between the popup and the list page.
 * refreshViews re-derives the visible state from userInfo and currentPage.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.view.CountListener;
import jp.co.telteno.kakooyo.view.KKSectionBar;

/**
 * ユーザプロフページのクラス
 */
public class UserProfView extends LinearLayout {
    /**
     * A private copy filled by bind and, for the own account, re-copied in onShowChanged. release
     * destroys it and sets it to null, after which the refresh methods would dereference null.
     */
    public AccountInfo userInfo = new AccountInfo();
    /**
     * Shared with the list page. An empty cache is what makes UserProfViewPageList.load fetch, so
     * clearing it forces a new request.
     */
    public RankingResult cache = new RankingResult();

    private WeakReference<UserProfActions> controllerRef;
    private WeakReference<ImageView> iconRef;
    private WeakReference<TextView> nameRef;
    private WeakReference<Button> logoutButtonRef;
    private WeakReference<LinearLayout> tabRef;
    private WeakReference<ImageButton> followButtonRef;
    private WeakReference<ImageButton> extraButtonRef;
    /**
     * The list index equals the PageType ordinal only because bind adds the List page before the
     * Detail page.
     */
    private List<WeakReference<UserProfViewPageBase>> pages = new ArrayList<>();

    public enum PageType {
        List,
        Detail,
    };

    public PageType currentPage = PageType.List;

    /**
     * Set by the popup's fillMenu and consumed once by the list page's next empty-cache load,
     * which clears title but leaves extra as it is.
     */
    public String title;
    public int extra;

    public WeakReference<KKSectionBar> sectionBarRef;
    public WeakReference<FrameLayout> pageRef;

    public UserProfViewPageBase getPage(PageType type) {
        return pages.get(type.ordinal()).get();
    }

    public UserProfActions getController() {
        return controllerRef.get();
    }

    public UserProfView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private UserProfView self() {
        return this;
    }

    public void updateUserName(String nickname) {
        // Adds one to the heart count of the cached item found by that name, if there is one, then
        // asks the list page to deactivate the cell whose item id equals the same string.
        CanvasInfo info = cache.getItemByName(nickname);
        if (info != null) {
            info.totalHeartNum++;
        }

        getPage(PageType.List).deactivateItem(nickname);
    }

    public void onDetailBarClick(UserProfViewPageDetailBar bar) {
        // Dispatches on the bar's own id, because the detail bar passes itself. Only the follow
        // and follower bars act, and the detail page makes them clickable only on the own profile.
        switch (bar.getId()){
            case R.id.bar_follow:
                // フォロー
                getController().onHide();
                break;
            case R.id.bar_follower:
                // フォロワー
                getController().onRefresh();
                break;
            default:
                break;
        }
    }

    public void bind(UserProfActions controller, AccountInfo user) {
        // Assigned before anything else, because getBase(), used below for the section bar colour
        // and inside the click handlers, goes through the controller's getHost().
        controllerRef = new WeakReference<>(controller);

        userInfo.copyFrom(user, true);

        {
            LinearLayout obj = (LinearLayout) findViewById(R.id.tw_name_pane);
            tabRef = new WeakReference<>(obj);
            obj.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // リンク遷移
                    // [プロフィール画面][@ユーザID]
                    StringBuffer sb = new StringBuffer("https://mobile.twitter.com/");
                    // Appends the screen name to the fixed profile link prefix and passes the full
                    // string to openReport.
                    sb.append(userInfo.screenName);
                    getController().openReport(sb.toString());
                }
            });
        }

        {
            ImageView obj = (ImageView) findViewById(R.id.tw_icon);
            iconRef = new WeakReference<>(obj);
        }

        {
            TextView obj = (TextView) findViewById(R.id.tw_name);
            nameRef = new WeakReference<>(obj);
        }

        {
            Button obj = (Button) findViewById(R.id.logout_btn);
            logoutButtonRef = new WeakReference<>(obj);
            obj.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getController().onShow();
                }
            });
        }

        {
            ImageButton obj = (ImageButton) findViewById(R.id.follow_btn);
            followButtonRef = new WeakReference<>(obj);
            obj.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // フォロー・フォロー解除
                    AppRoot root = getBase();
                    // Nothing happens for the own profile; refreshViews also hides this button in
                    // that case.
                    if (root.accountManager.matchesId(userInfo.twitterId)) {
                        // ガード
                        return;
                    }

                    // このボタンが表示されている時点でログイン済み
                    boolean follow = !root.followList.containsKey(userInfo.twitterId);

                    UserInfo info = new UserInfo();
                    info.avatarUrl = userInfo.twitterId;
                    info.userId = userInfo.fullName;
                    info.userName = userInfo.profileImageUrl;

                    // The follow flag is the opposite of the current state: a user already in
                    // followList is sent with false, and any other user with true.
                    getController().updateState(info, follow);
                }
            });
        }

        {
            ImageButton obj = (ImageButton) findViewById(R.id.extra_btn);
            extraButtonRef = new WeakReference<>(obj);
            obj.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppRoot root = getBase();
                    if (root.accountManager.matchesId(userInfo.twitterId)) {
                        // ガード
                        return;
                    }

                    // Sends the target's id and full name; the popup packs them with the report
                    // view reference for the controller.
                    getController().sendMessage(userInfo.twitterId, userInfo.fullName);
                }
            });
        }

        {
            //region セクションバー
            KKSectionBar obj = (KKSectionBar) findViewById(R.id.sec_bar);
            sectionBarRef = new WeakReference<>(obj);

            Resources res = getResources();
            Context context = getBase().getActivity().getApplicationContext();
            int textSize = res.getDimensionPixelSize(R.dimen.sec_bar_font_size);
            int bgColor = ContextCompat.getColor(context, R.color.sec_bar_bg);

            List<String> sectionNames = new ArrayList<>();
            //region セクション名
            // 左から順番
            sectionNames.add(res.getString(R.string.label_canvas_list));
            sectionNames.add(res.getString(R.string.label_profile));
            //endregion

            obj.setSections(sectionNames, textSize, bgColor, currentPage.ordinal());

            obj.setSectionBarIF(new CountListener() {
                @Override
                public void onCount(int cnt) {
                    // Maps the tapped section index straight to a page type, 0 to List and 1 to
                    // Detail, so the label order above must follow the enum order.
                    getController().setView(self(), PageType.values()[cnt]);
                }
            });
            //endregion
        }

        {
            //region ページの送り込み
            FrameLayout obj = (FrameLayout) findViewById(R.id.page_pane);
            pageRef = new WeakReference<>(obj);

            {
                // Each page receives this view as its parent before it is registered, and its
                // setParent then looks up its own child views.
                UserProfViewPageList subObj = (UserProfViewPageList) findViewById(R.id.page_list);
                subObj.setParent(this);

                pages.add(new WeakReference<UserProfViewPageBase>(subObj));
            }

            {
                UserProfViewPageDetail subObj = (UserProfViewPageDetail) findViewById(R.id.page_detail);
                subObj.setParent(this);

                pages.add(new WeakReference<UserProfViewPageBase>(subObj));
            }
            //endregion
        }
    }

    public AppRoot getBase() {
        return getController().getHost();
    }

    public void refreshCurrentPage(boolean clickable) {
        // The clickable flag is unused; the current page is asked to load, which for the list page
        // fetches only when the cache is empty.
        UserProfViewPageBase obj = getPage(currentPage);
        obj.load();
    }

    public ViewBase getViewBase() {
        return getBase().getView();
    }

    public void onPageHidden(boolean hidden) {
        // The hidden flag is unused, so the current page's onHide runs for either value.
        getPage(currentPage).onHide();
    }

    public void release() {
        // After this, userInfo is null and each page has released its resources. The pages list
        // still holds the references, and refreshing again would dereference the null userInfo.
        if (userInfo != null) {
            userInfo.destroy();
            userInfo = null;
        }

        for (int i = 0; i < pages.size(); ++i) {
            pages.get(i).get().release();
        }
    }

    public void onPageResumed(boolean rebuild) {
        getPage(currentPage).onResume();

        if (rebuild) {
            // Clearing after the resume makes the list page's next load request a fresh first
            // batch.
            cache.clear();
        }
    }

    public void onShowChanged(boolean available) {
        // The available flag is unused. For the own account, the copy is updated from the account
        // manager before the current page is shown and redrawn.
        if (getBase().accountManager.matchesId(userInfo.twitterId)) {
            userInfo.copyFrom(getBase().accountManager, false);
        }

        UserProfViewPageBase current = pages.get(currentPage.ordinal()).get();
        current.onShow();

        refreshViews();
    }

    public void refreshViews() {
        iconRef.get().setImageBitmap(userInfo.getIcon());
        nameRef.get().setText(userInfo.getDisplayName());

        Button logoutButton = logoutButtonRef.get();
        ImageButton followButton = followButtonRef.get();
        ImageButton extraButton = extraButtonRef.get();

        // Own profile: only logout is shown. Other user: follow is shown only when logged in, with
        // an icon that reflects whether that user is already in followList, and extra is always
        // shown.
        if (getBase().accountManager.matchesId(userInfo.twitterId)) {
            // 自分の場合
            logoutButton.setVisibility(VISIBLE);
            followButton.setVisibility(View.GONE);
            extraButton.setVisibility(View.GONE);
        }
        else {
            logoutButton.setVisibility(View.GONE);
            if (getBase().accountManager.isLoggedIn()) {
                followButton.setVisibility(VISIBLE);
                boolean followFlag = getBase().followList.containsKey(userInfo.twitterId);
                followButton.setImageResource(followFlag? R.mipmap.ic_follower : R.mipmap.ic_follow);
            }
            else {
                followButton.setVisibility(View.GONE);
            }

            extraButton.setVisibility(VISIBLE);
        }

        sectionBarRef.get().setSelectSection(currentPage.ordinal());

        // Only the current page is made visible and refreshed; the other pages are hidden without
        // a refresh, and every page's horizontal offset is reset to zero.
        for (int i = 0; i < PageType.values().length; ++i) {
            PageType type = PageType.values()[i];
            UserProfViewPageBase page = getPage(type);

            if (currentPage == type) {
                page.setVisibility(VISIBLE);
                page.refresh();
            }
            else {
                page.setVisibility(INVISIBLE);
            }

            page.setTranslationX(0.0f);
        }
    }
}
