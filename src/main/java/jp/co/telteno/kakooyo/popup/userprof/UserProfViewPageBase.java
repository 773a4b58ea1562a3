package jp.co.telteno.kakooyo.popup.userprof;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;

/**
 * Base for the pages of a UserProfView (list and detail). setParent must run before any getter.
 * The hooks do nothing here and are overridden per page.
 */
public class UserProfViewPageBase extends LinearLayout {
    private WeakReference<UserProfView> parentRef;

    public UserProfViewPageBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParent(UserProfView parent) {
        parentRef = new WeakReference<>(parent);
    }

    public UserProfView getParentView() {
        return parentRef.get();
    }

    public AppRoot getBase() {
        return getParentView().getBase();
    }

    // ページを読み込む
    public void load() {}
    // 表示を更新する
    public void refresh() {}
    public void release() {}
    public void deactivateItem(String id) {}

    // ページ切り替えの開始時と終了時
    public void onShow() {}
    public void onHide() {}
    public void onShown() {}
    public void onHidden() {}
    public void onResume() {}
}
