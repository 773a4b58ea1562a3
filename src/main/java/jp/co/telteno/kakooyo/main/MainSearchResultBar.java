/*
 * Bar that shows search-result text and a clear button; tapping the button asks the owning
 * MainPageBase to clear the results. bind stores weak references to the page and the text view, so
 * setResultText works only after bind.
 */
package jp.co.telteno.kakooyo.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class MainSearchResultBar extends LinearLayout {

    private WeakReference<MainPageBase> pageBase;
    private WeakReference<TextView> resultText;
    private WeakReference<ImageButton> clearButton;

    public MainSearchResultBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(MainPageBase pageBase) {
        this.pageBase = new WeakReference(pageBase);

        TextView vtitle = (TextView) findViewById(R.id.result_txt);
        this.resultText = new WeakReference(vtitle);

        ImageButton vclose = (ImageButton) findViewById(R.id.clr_btn);
        this.clearButton = new WeakReference(vclose);
        vclose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is looked up at click time. MainPageBase.clearSearchResult does
                // nothing, so a subclass decides what clearing means.
                MainPageBase page = MainSearchResultBar.this.pageBase.get();
                page.clearSearchResult();
            }
        });
    }

    public void setResultText(String resultText) {
        TextView txt = this.resultText.get();
        txt.setText(resultText);
    }
}
