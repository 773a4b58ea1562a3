/*
 * A caption/value row that can also act as a link. setValues writes both texts, and
 * setDetailClickListener either makes the caption a highlighted, clickable target that reports to
 * a UserProfViewPageDetail or returns it to plain white text.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class UserProfViewPageDetailBar extends LinearLayout implements View.OnClickListener {
    private WeakReference<UserProfViewPageDetail> detailRef;

    public UserProfViewPageDetailBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValues(String caption, String count) {
        {
            TextView obj = (TextView) findViewById(R.id.detail_name);
            obj.setText(caption);
        }

        {
            TextView obj = (TextView) findViewById(R.id.detail_val);
            obj.setText(count);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener sits on the caption text view, but the bar itself is passed on, so the
        // parent's switch sees the bar's id. With no detail page set, a click does nothing.
        if (detailRef != null) {
            detailRef.get().onBarClick(this);
        }
    }

    public void setDetailClickListener(UserProfViewPageDetail obj) {
        TextView textView = (TextView) findViewById(R.id.detail_name);

        // Null returns the caption to plain text: no listener, white colour, and background
        // resource 0, which removes the background.
        if (obj != null) {
            detailRef = new WeakReference<>(obj);
            textView.setTextColor(0xFF00FFFF);
            textView.setOnClickListener(this);
            textView.setBackgroundResource(R.drawable.btn_bg_clr_light);
        }
        else {
            detailRef = null;
            textView.setTextColor(0xFFFFFFFF);
            textView.setOnClickListener(null);
            textView.setBackgroundResource(0);
        }
    }
}
