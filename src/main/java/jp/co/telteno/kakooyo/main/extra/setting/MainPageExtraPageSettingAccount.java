/*
 * Shows an account page with a back button and an account-deletion button. Deletion goes through
 * the extra with a completion callback. That callback pops this page, then hands a second callback
 * to the activity's handler, which updates the my-page button.
 */
package jp.co.telteno.kakooyo.main.extra.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.main.extra.MainPageExtra;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageBase;

public class MainPageExtraPageSettingAccount extends MainPageExtraPageBase {
    private WeakReference<ImageButton> backButtonRef;
    private WeakReference<Button> deleteButtonRef;

    public MainPageExtraPageSettingAccount(Context context, AttributeSet as) {
        super(context, as);
    }

    @Override
    public void attachExtra(MainPageExtra extra) {
        super.attachExtra(extra);
        entryType = MainPageExtra.PageType.SettingAccount;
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

        Button deleteButton = (Button) findViewById(R.id.delete_btn);
        deleteButtonRef = new WeakReference<>(deleteButton);
        // Both buttons ignore taps while the main view has pending work.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return;
                }

                getExtra().deleteAccount(new CallbackHolder(null) {
                    @Override
                    public void handle(Object value) {
                        // The page is popped first. The button update is then passed through
                        // PostedCallback with the activity handler instead of being called
                        // directly in this callback.
                        getExtra().popPage(false);
                        new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                            @Override
                            public void handle(Object value) {
                                getExtra().updateMyPageButton();
                            }
                        });
                    }
                });
            }
        });
    }
}
