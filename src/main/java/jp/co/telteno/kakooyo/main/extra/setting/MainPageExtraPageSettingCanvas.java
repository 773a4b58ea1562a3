/*
 * Builds an eight-row canvas settings list. Rows 1 to 3 are reset actions, rows 5 and 6 are
 * switches backed by boolean preferences, and row 7 opens the auto-save interval chooser. Taps,
 * switch toggles and the button each arrive on a separate callback keyed by row index. The chosen
 * interval comes back through handleKey, which stores it and closes the popup. onReady rewrites
 * the interval text and refreshes the list.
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
import jp.co.telteno.kakooyo.popup.KeyActionListener;

public class MainPageExtraPageSettingCanvas extends MainPageExtraPageBase implements KeyActionListener {
    private WeakReference<ImageButton> backButtonRef;
    private WeakReference<MainPageExtraEntryList> entryListRef;

    /**
     * The entry list is bound to this list, and callbacks mutate its items by fixed index, so the
     * array order in attachExtra must stay aligned with the index cases below.
     */
    private List<ExtraEntry> settingItems = new ArrayList<>();

    public MainPageExtraPageSettingCanvas(Context context, AttributeSet as) {
        super(context, as);
    }

    @Override
    public void attachExtra(MainPageExtra extra) {
        super.attachExtra(extra);
        entryType = MainPageExtra.PageType.SettingCanvas;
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

        Context context = getActivity().getApplicationContext();
        Resources resources = getResources();

        // Index map: 0 and 4 spacers, 1 brush reset, 2 palette reset, 3 database reset, 5
        // "UseSysUndo" switch, 6 "NotBrsAlpha" switch, 7 auto-save button. Switch states start
        // from the stored preferences.
        ExtraEntry[] entry = new ExtraEntry[]{
                new ExtraEntry(ExtraEntry.EntryType.Spacer, null, null, false, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Plain, resources.getString(R.string.label_setting_canvas_1_1), null, true, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Plain, resources.getString(R.string.label_setting_canvas_1_2), null, true, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Plain, resources.getString(R.string.label_setting_canvas_1_3), null, true, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Spacer, null, null, false, false, null),
                new ExtraEntry(ExtraEntry.EntryType.Switch, resources.getString(R.string.label_setting_canvas_2_1), null, false, Preferences.getBoolean(context, "UseSysUndo"), null),
                new ExtraEntry(ExtraEntry.EntryType.Switch, resources.getString(R.string.label_setting_canvas_2_2), null, false, Preferences.getBoolean(context, "NotBrsAlpha"), null),
                new ExtraEntry(ExtraEntry.EntryType.Button, resources.getString(R.string.label_local_auto_save), null, false, false, getAutoSaveMinString())
        };
        for (int i = 0; i < entry.length; i++) {
            settingItems.add(entry[i]);
        }

        entryList.bind(this, settingItems);
    }

    @Override
    public void onReady() {
        // handleKey stores a new interval but does not touch this row, so its text only changes
        // when onReady runs.
        settingItems.get(7).detail = getAutoSaveMinString();
        entryListRef.get().refresh();
    }

    @Override
    public void onIndexSelected(int index) {
        if (getMainView().hasPendingWork()) {
            return;
        }

        // Only rows 1 to 3 act on a tap; spacers and the other rows are handled by the other
        // callbacks or ignored.
        switch (index) {
            case 1:
                getExtra().requestResetBrush();
                break;
            case 2:
                getExtra().requestResetPalette();
                break;
            case 3:
                getMainView().getPopupManager().showResetDb(getExtra());
                break;
        }
    }

    @Override
    public void onIndexChecked(int index, boolean value) {
        // context is assigned only in cases 5 and 6; the default returns before the commit, which
        // keeps the assignment definite. For example, turning row 6 on stores NotBrsAlpha as true,
        // mirrors it into the item, then commits.
        Context context;
        switch (index) {
            case 5:
                context = getActivity().getApplicationContext();
                Preferences.putBoolean(context, "UseSysUndo", value);
                // Keeping the item's checked flag in step with the preference means a later
                // refresh shows the state the user chose.
                settingItems.get(5).checked = value;
                break;
            case 6:
                context = getActivity().getApplicationContext();
                Preferences.putBoolean(context, "NotBrsAlpha", value);
                settingItems.get(6).checked = value;
                break;
            default:
                return;
        }
        Preferences.commit(context);
    }

    @Override
    public void onScrollPosition(int index) {
        // Only row 7 responds, and its pending-work check sits inside the case, so other indices
        // never check it.
        switch (index) {
            case 7:
                if (getMainView().hasPendingWork()) {
                    return;
                }

                // The stored minutes are read each time and passed to the chooser popup.
                int autoSaveMin = Preferences.getInt(getActivity().getApplicationContext(), "AutoSaveMin");
                getMainView().getPopupManager().showAutoSaveChoice(this, autoSaveMin);
                break;
        }
    }

    /**
     * The argument is the chosen interval in minutes. When work is pending nothing is stored and
     * false is returned; otherwise the value is stored, the popup closed and true returned.
     */
    @Override
    public boolean handleKey(int autoSaveMin) {
        if (getMainView().hasPendingWork()) {
            return false;
        }

        Preferences.putInt(getActivity().getApplicationContext(), "AutoSaveMin", autoSaveMin);
        getMainView().closePopup(false, null);
        return true;
    }

    @Override
    public void onDismiss() {
        if (getMainView().hasPendingWork()) {
            return;
        }

        // Dismissing the chooser closes the popup and leaves the stored interval unchanged.
        getMainView().closePopup(false, null);
    }

    @Override
    public void release() {
        // Same teardown order as the main settings page: the adapter is cleared, then the items,
        // then the base class is released.
        entryListRef.get().clearAdapter();
        settingItems.clear();
        super.release();
    }

    private String getAutoSaveMinString() {
        Resources resources = getResources();
        // A stored 0 shows the none label. A nonzero value such as 10 fills the interval format
        // string with 10.
        String autoSaveString = resources.getString(R.string.label_none);
        int autoSaveMin = Preferences.getInt(getActivity().getApplicationContext(), "AutoSaveMin");
        if (autoSaveMin != 0) {
            autoSaveString = String.format(resources.getString(R.string.label_interval_min_form), autoSaveMin);
        }
        return autoSaveString;
    }
}
