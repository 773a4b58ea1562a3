/*
 * Shows one titled block of text with a return button. showText both attaches the page to the
 * extra container and fills in the title and body, so it must run before the page is pushed.
 */
package jp.co.telteno.kakooyo.main.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;

public class MainPageExtraPageText extends MainPageExtraPageBase {
    private WeakReference<ImageButton> returnButton;
    private WeakReference<TextView> titleView;
    private WeakReference<TextView> bodyView;

    public MainPageExtraPageText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Serves as the setup call for this page type instead of attachExtra. It wires the return
     * button to pop the page, sets the title and sets the body.
     */
    public void showText(MainPageExtra extra, String title, String body) {
        super.attachExtra(extra);

        entryType = MainPageExtra.PageType.Text;

        // 戻る
        ImageButton button = (ImageButton) findViewById(R.id.return_btn);
        returnButton = new WeakReference<ImageButton>(button);
        returnButton.get().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return ;
                }
                getExtra().popPage(false);
            }
        });

        // タイトル
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        titleView = new WeakReference<TextView>(titleTextView);
        titleView.get().setText(title);

        // テキストの量が多い場合は空間を削って、中央寄せではなく左寄せ
        if (!getActivity().isPad) {
            float measureWidth = Utils.measureTextWidth(title, (float)getResources().getDimensionPixelSize(R.dimen.dp16));
            int spacerWidth = getResources().getDimensionPixelSize(R.dimen.dp44);
            if (measureWidth > getMainView().frame.width - spacerWidth * 2) {
                findViewById(R.id.title_spacer).setVisibility(View.GONE);
                titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }

        // 本文
        TextView bodyTextView = (TextView) findViewById(R.id.body_text);
        bodyView = new WeakReference<TextView>(bodyTextView);
        bodyView.get().setText(body);

    }
}
