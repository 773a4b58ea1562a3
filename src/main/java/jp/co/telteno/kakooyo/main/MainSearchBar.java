/*
 * Search bar made of a text field and loupe, clear and back buttons, which sends queries to its
 * owning MainPageBase through onQueryChanged. bind must run first, because it fills the weak
 * references that every other method reads. searchMode decides whether the loupe opens search or
 * submits the text. computeSlide gives the frame that MainPageBase.animateSearchBar applies.
 * setSearchWord replaces the text and shows or hides the clear button to match.
 */
package jp.co.telteno.kakooyo.main;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.FloatRect;

public class MainSearchBar extends LinearLayout {

    private WeakReference<MainPageBase> pageBase;
    private WeakReference<EditText> editText;
    private WeakReference<ImageButton> backButton;;
    private WeakReference<ImageButton> loupeButton;
    private WeakReference<ImageButton> clearButton;
    /**
     * Set from outside; both the loupe click and animateSearchBar read it to choose their
     * behaviour.
     */
    public boolean searchMode;

    public MainSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private MainPageBase getPageBase() {
        return pageBase.get();
    }

    private ActivityBase getActivity() {
        return getPageBase().getActivity();
    }

    /**
     * Reads the field's current text at call time.
     */
    private String getSearchWord() {
        String word = editText.get().getText().toString();
        return (word == null) ? "" : word;
    }

    /**
     * Only x changes between states. Worked case: dp44 is 132 px at density 3 and the frame width
     * is 1080, so open gives x 0 and closed gives x 948. That leaves a 132 px strip on screen at
     * the right edge, and the size stays 1080 by 132.
     */
    public FloatRect computeSlide(boolean open) {
        int y = getResources().getDimensionPixelSize(R.dimen.dp44);
        int width = (int)getPageBase().getMainView().frame.width;
        float height = y;

        int x = open ? 0 : width - y;//x座標だけが移動する
        return new FloatRect(x, 0, (float)width, height);
    }

    public void onSearchClosed() {
    }



    /**
     * A null or empty word hides the clear button and pads the text 8dp on each side. Otherwise
     * the button is shown and the right padding grows to 36dp, so the text does not run under it.
     */
    public void setSearchWord(String word) {
        EditText s = editText.get();
        s.setText(word);

        ImageButton clearBtn = clearButton.get();
        Resources res = getResources();
        int spaceNarrow = res.getDimensionPixelSize(R.dimen.dp8);
        int spaceWide = res.getDimensionPixelSize(R.dimen.dp36);
        if (word == null || (word != null && word .length() == 0)) {
            clearBtn.setVisibility(GONE);
            s.setPadding(spaceNarrow, 0, spaceNarrow, 0);//クリアボタン非表示
        } else {        //有った
            clearBtn.setVisibility(View.VISIBLE);
            s.setPadding(spaceNarrow, 0, spaceWide, 0);//クリアボタンとテキストが重ならないよう右側を広げる
        }
    }

    public void bind(MainPageBase pageBase) {
        this.pageBase = new WeakReference<>(pageBase);


        // 虫眼鏡 クリックされた
        ImageButton loupeButton = (ImageButton)findViewById(R.id.loupe_btn);
        this.loupeButton = new WeakReference<>(loupeButton);
        loupeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the bar is closed the loupe opens it; once it is open, the loupe submits
                // the current text.
                if (!searchMode) {
                    // 検索バーを開く
                    getPageBase().openSearch();
                } else {
                    getPageBase().onQueryChanged(getSearchWord());
                }
            }
        });

        // IME検索文字列入力ボタンが押された
        EditText edit = (EditText)findViewById(R.id.edit_txt);
        editText = new WeakReference<>(edit);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // テキスト入力イベント
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the DONE and NEXT IME actions submit. Other actions return false, leaving
                // them to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    getPageBase().onQueryChanged(getSearchWord());
                    return true;
                }
                return false;
            }
        });

        ImageButton t = (ImageButton) findViewById(R.id.clr_btn);
        clearButton = new WeakReference<>(t);
        t.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Clearing also submits an empty query, so the page updates its results at once.
                EditText s = editText.get();
                s.setText(null);
                getPageBase().onQueryChanged("");
            }
        });


        // ←キャンセルボタンが押された
        ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
        this.backButton = new WeakReference<>(backButton);
        // The back button submits the current word rather than discarding it.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 検索語を指定して、検索を行う
                getPageBase().onQueryChanged(getSearchWord());
            }
        });

        // Needs pageBase to be set above, because the color is resolved through the page's
        // activity.
        setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.search_bar_bg));
    }

    public EditText getEditText() {
        return editText.get();
    }
}
