/*
 * Builds a fixed five-row settings menu, binds it to an entry list, and acts on row taps by index.
 * Rows 1 and 2 open a sub-page, and rows 3 and 4 send a request to the extra. onReady restyles
 * rows from the login state and a stored preference. The array order in attachExtra is what
 * onIndexSelected and onReady rely on, so reordering rows means updating all three.
 */
package jp.co.telteno.kakooyo.main.extra.setting;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.main.extra.ExtraEntry;
import jp.co.telteno.kakooyo.main.extra.MainPageExtra;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraEntryList;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageBase;

public class MainPageExtraPageSetting extends MainPageExtraPageBase {
    private WeakReference<ImageButton> backButtonRef;
    private WeakReference<MainPageExtraEntryList> entryListRef;

    /**
     * The entry list is bound to this list, and onReady changes these same item objects in place
     * before asking the list to refresh.
     */
    private List<ExtraEntry> settingItems = new ArrayList<>();

    public MainPageExtraPageSetting(Context context, AttributeSet as) {
        super(context, as);
    }

    @Override
    public void attachExtra(MainPageExtra extra) {
        super.attachExtra(extra);
        entryType = MainPageExtra.PageType.Setting;
        ImageButton backButton = (ImageButton) findViewById(R.id.return_btn);
        backButtonRef = new WeakReference<>(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return;
                }

                getExtra().popPage(false);
            }
        });

        MainPageExtraEntryList entryList = (MainPageExtraEntryList) findViewById(R.id.setting_entry);
        entryListRef = new WeakReference<>(entryList);

        Resources resources = getResources();

        // The array position is the row index: 0 spacer, 1 canvas settings, 2 account deletion, 3
        // block reset, 4 clip logout.
        final ExtraEntry[] entry = new ExtraEntry[]{
                new ExtraEntry(ExtraEntry.EntryType.Spacer, null, null, false, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Indicator, resources.getString(R.string.label_setting_canvas), null, true, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Indicator, resources.getString(R.string.label_delete_account), null, true, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Plain, resources.getString(R.string.label_reset_block), null, true, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Plain, resources.getString(R.string.label_clip_logout), null, true, false, null)
        };
        for (int i = 0; i < entry.length; i++) {
            settingItems.add(entry[i]);
        }

        entryList.bind(this, settingItems);
    }

    @Override
    public void onIndexSelected(int index) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        MainPageExtraPageBase page;
        // Cases 1 and 2 leave the switch holding a new page, which is pushed below. Cases 3 and 4
        // send a request and return, and the spacer at 0 and any other index do nothing. Row 2
        // returns without pushing when no one is logged in.
        switch (index) {
            case 1:
                page = getExtra().createPage(MainPageExtra.PageType.SettingCanvas);
                break;
            case 2:
                if (getSession().accountManager.isLoggedIn()) {
                    page = getExtra().createPage(MainPageExtra.PageType.SettingAccount);
                    break;
                }
                return;
            case 3:
                getExtra().requestResetBlockUser();
                return;
            case 4:
                getExtra().requestClipLogout();
                return;
            default:
                return;
        }
        // The new page has to be attached before it is pushed, because attachExtra is where it
        // finds its views and sets its page type.
        page.attachExtra(getExtra());
        getExtra().pushPage(page, MainPageExtraPageBase.Orientation.Horizon);
    }

    @Override
    public void onActiveChanged(boolean value) {
        // Each activation re-runs onReady so the rows follow login or preference changes made
        // elsewhere.
        onReady();
    }

    @Override
    public void release() {
        // The adapter is cleared before the shared item list is emptied.
        entryListRef.get().clearAdapter();
        settingItems.clear();
        super.release();
    }

    @Override
    public void onReady() {
        Resources resources = getResources();
        // Index 2 is the account-deletion row, whatever the variable name says. When logged out it
        // turns plain, shows a please-login summary and hides its indicator. When logged in it
        // regains the indicator style, which matches onIndexSelected ignoring taps on row 2 while
        // logged out.
        ExtraEntry logoutItem = settingItems.get(2);
        boolean showIndicator;
        if (getSession().accountManager.isLoggedIn() == false) {
            logoutItem.kind = ExtraEntry.EntryType.Plain;
            logoutItem.summary = resources.getString(R.string.label_please_login);
            showIndicator = false;
        } else {
            logoutItem.kind = ExtraEntry.EntryType.Indicator;
            logoutItem.summary = null;
            showIndicator = true;
        }
        logoutItem.showIndicator = showIndicator;
        // The clip-logout row shows its indicator only while a "ClipTicket" key is present in
        // preferences; the stored value is not read.
        settingItems.get(4).showIndicator = Preferences.contains(getSession().getActivity().getApplicationContext(), "ClipTicket");
        entryListRef.get().refresh();
    }
}
