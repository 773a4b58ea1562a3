/*
 * Shows a sectioned list of help topics and handles taps on it. attachExtra builds the list rows
 * and binds them to the list view. onIndexSelected looks up the tapped row index in helpTextIds,
 * which runs parallel to the rows, and then either pushes a text page with that topic's body or
 * opens a mail compose screen prefilled with device details. The return button pops this page off
 * the extra stack, and both the tap handler and the return button do nothing while the main view
 * reports pending work. release unbinds the list and empties the rows.
 */
package jp.co.telteno.kakooyo.main.extra;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;

public class MainPageExtraPageHelp extends MainPageExtraPageBase {
    /**
     * Body string resource for each row, at the same index as the rows built in attachExtra, so
     * the two must change together: there are 51 slots here for 51 rows. A 0 marks a section
     * header or spacer row, and a tap on it does nothing. A -1 marks the row that opens the mail
     * screen, and any positive value is the string shown as that topic's body. For example, index
     * 1 is the first topic of section one, and index 6 is the header of section two.
     */
    private static final int[] helpTextIds = {
            // 01
            0,
            R.string.label_help_1_1_body,
            R.string.label_help_1_2_body,
            R.string.label_help_1_3_body,
            R.string.label_help_1_4_body,
            R.string.label_help_1_5_body,
            // 02
            0,
            R.string.label_help_2_1_body,
            R.string.label_help_2_2_body,
            R.string.label_help_2_3_body,
            R.string.label_help_2_4_body,
            R.string.label_help_2_5_body,
            R.string.label_help_2_6_body,
            R.string.label_help_2_7_body,
            R.string.label_help_2_8_body,
            R.string.label_help_2_9_body,
            R.string.label_help_2_10_body,
            R.string.label_help_2_11_body,
            R.string.label_help_2_12_body,
            // 03
            0,
            R.string.label_help_3_1_body,
            R.string.label_help_3_2_body,
            R.string.label_help_3_3_body,
            R.string.label_help_3_4_body,
            R.string.label_help_3_5_body,
            R.string.label_help_3_6_body,
            // 04
            0,
            R.string.label_help_4_1_body,
            R.string.label_help_4_2_body,
            R.string.label_help_4_3_body,
            R.string.label_help_4_4_body,
            R.string.label_help_4_5_body,
            R.string.label_help_4_6_body,
            R.string.label_help_4_7_body,
            // 05
            0,
            R.string.label_help_5_1_body,
            R.string.label_help_5_2_body,
            R.string.label_help_5_3_body,
            R.string.label_help_5_4_body,
            R.string.label_help_5_5_body,
            R.string.label_help_5_6_body,
            // 06
            0,
            R.string.label_help_6_1_body,
            R.string.label_help_6_2_body,
            R.string.label_help_6_3_body,
            R.string.label_help_6_4_body,
            R.string.label_help_6_5_body,
            R.string.label_help_6_6_body,
            // 07
            0,
            -1,
            0,

    };

    /**
     * The views are held weakly and stay owned by this page's layout; attachExtra keeps a local
     * strong reference to each while it sets the listener.
     */
    private WeakReference<ImageButton> returnButton;
    private WeakReference<MainPageExtraEntryList> entryList;
    /**
     * Filled by attachExtra and handed to the list view. onIndexSelected reads a row's title by
     * the tapped index, so this list must keep the same order as helpTextIds.
     */
    private List<ExtraEntry> entries = new ArrayList<ExtraEntry>();

    public MainPageExtraPageHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called with a tapped row index. An index outside helpTextIds, or a row whose id is 0, falls
     * through without any effect.
     */
    @Override
    public void onIndexSelected(int index) {
        // Taps are ignored while the main view has pending work, so no page is pushed and no mail
        // screen is started in the middle of an operation.
        if (getMainView().hasPendingWork()) {
            return;
        }
        if (index >= 0 && index < helpTextIds.length) {
            Resources res = getResources();
            int textId = helpTextIds[index];
            // A positive id is a topic. Its row title becomes the page title and the resource
            // string becomes the body, shown on a new Text page pushed horizontally onto the extra
            // stack.
            if (textId > 0) {
                String title = entries.get(index).title;
                String text = res.getString(textId);
                // The cast relies on createPage returning this class for the Text type. showText
                // runs before pushPage so the page already has its title, body and return listener
                // when it appears.
                MainPageExtraPageText textPage = (MainPageExtraPageText)getExtra().createPage(MainPageExtra.PageType.Text);
                textPage.showText(getExtra(), title, text);
                getExtra().pushPage(textPage, Orientation.Horizon);
            } else if (textId == -1) {
                // メールを開く
                try {
                    // ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto;
                    // the subject comes from a string resource.
                    Uri email = Uri.parse("mailto:support@mail.example");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, email);
                    intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.label_subject_report));

                    StringBuffer buf = new StringBuffer();

                    // The three leading blank lines leave room above the device details for the
                    // user's own message.
                    buf.append("\n\n\n");
                    // Each detail line is filled from a resource format string and ends with a
                    // newline, in this order: device name, platform API level, report id, then app
                    // version.
                    buf.append(
                            String.format(res.getString(R.string.label_device_form),
                            getActivity().deviceName));
                    buf.append("\n");
                    buf.append(
                            String.format(res.getString(R.string.label_api_level_form),
                            Build.VERSION.SDK_INT));
                    buf.append("\n");
                    // The report id line is left out when the session has no device token.
                    if (getSession().deviceToken != null) {
                        buf.append(
                                String.format(res.getString(R.string.label_report_id_form),
                                getSession().deviceToken));
                        buf.append("\n");
                    }
                    buf.append(
                            String.format(res.getString(R.string.label_kakooyo_version_form),
                            getActivity().versionName)).append("\n");
                    intent.putExtra(Intent.EXTRA_TEXT, buf.toString());

                    // Any exception from building or starting the intent, such as
                    // ActivityNotFoundException when nothing handles mailto, is swallowed, and the
                    // tap then has no visible effect.
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Sets up the page after it is attached to the extra container. The base class attaches first;
     * then the page type is set to Help, the return button is wired, and the rows are built and
     * bound.
     */
    @Override
    public void attachExtra(MainPageExtra extra) {
        super.attachExtra(extra);

        entryType = MainPageExtra.PageType.Help;

        // 戻る
        ImageButton button = (ImageButton) findViewById(R.id.return_btn);
        // get() is called right after the reference is made, while the local variable still holds
        // the button, so it returns the button here.
        returnButton = new WeakReference<ImageButton>(button);
        returnButton.get().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return ;
                }
                // Removes this page from the extra stack, going back to whatever page was pushed
                // before it.
                getExtra().popPage(false);
            }
        });

        // リスト
        MainPageExtraEntryList entryListView = (MainPageExtraEntryList) findViewById(R.id.help_entry);
        entryList = new WeakReference<MainPageExtraEntryList>(entryListView);
        Resources res = getResources();
        // Rows in display order. Each section starts with a Spacer carrying the section title,
        // with the fourth argument false, followed by Indicator topic rows with it true. The list
        // ends with an untitled Spacer, the Plain mail row and another untitled Spacer. The row at
        // each position must match the id at the same position in helpTextIds.
        ExtraEntry[] entriesValues = {
               new ExtraEntry(ExtraEntry.EntryType.Spacer, res.getString(R.string.label_help_1), null, false, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_1_1), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_1_2), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_1_3), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_1_4), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_1_5), null, true, false, null),

               new ExtraEntry(ExtraEntry.EntryType.Spacer, res.getString(R.string.label_help_2), null, false, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_1), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_2), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_3), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_4), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_5), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_6), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_7), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_8), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_9), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_10), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_11), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_2_12), null, true, false, null),

               new ExtraEntry(ExtraEntry.EntryType.Spacer, res.getString(R.string.label_help_3), null, false, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_3_1), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_3_2), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_3_3), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_3_4), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_3_5), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_3_6), null, true, false, null),

               new ExtraEntry(ExtraEntry.EntryType.Spacer, res.getString(R.string.label_help_4), null, false, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_4_1), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_4_2), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_4_3), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_4_4), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_4_5), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_4_6), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_4_7), null, true, false, null),

               new ExtraEntry(ExtraEntry.EntryType.Spacer, res.getString(R.string.label_help_5), null, false, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_5_1), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_5_2), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_5_3), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_5_4), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_5_5), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_5_6), null, true, false, null),

               new ExtraEntry(ExtraEntry.EntryType.Spacer, res.getString(R.string.label_help_6), null, false, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_6_1), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_6_2), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_6_3), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_6_4), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_6_5), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Indicator, res.getString(R.string.label_help_6_6), null, true, false, null),

               new ExtraEntry(ExtraEntry.EntryType.Spacer, null, null, false, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Plain, res.getString(R.string.label_help_7_1), null, true, false, null),
               new ExtraEntry(ExtraEntry.EntryType.Spacer, null, null, false, false, null),
        };

        // The rows go into the field list because that list is the one bound to the view, read by
        // onIndexSelected and cleared by release.
        for (ExtraEntry entry : entriesValues) {
            entries.add(entry);
        }
        entryListView.bind(this, entries);
    }

    /**
     * Clears the list view's adapter and empties the rows before the base class releases the rest.
     * After this, entries holds no rows for any index.
     */
    @Override
    public void release() {
        entryList.get().clearAdapter();
        entries.clear();
        super.release();
    }
}
