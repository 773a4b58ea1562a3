/*
 * A layout for writing a problem report, whose return and send buttons report false or true to a
 * ReportListener. bind must run after inflation and before the other methods, because it looks up
 * the children and creates the weak references they use. The body field and the description label
 * share the same limit of 100 characters.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class ReportProblemView extends LinearLayout implements View.OnClickListener {

    /**
     * Held weakly, so the caller must keep its own reference; otherwise get returns null and a
     * button click fails.
     */
    private WeakReference<ReportListener> listener;
    private WeakReference<EditText> bodyEdit;

    public String reportType;
    public String reportTitle;

    public ReportProblemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }    

    private ReportListener listener() {
        return listener.get();
    }

    /**
     * This puts the placeholder into the text itself rather than into the hint attribute, so
     * getReportText returns it until the user edits the field.
     */
    public void showBodyHint() {
        bodyEdit.get().setText(R.string.txt_body_report);
    }

    public void bind(ReportListener listener) {
        this.listener = new WeakReference<ReportListener>(listener);

        ((ImageButton)findViewById(R.id.return_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener().onSendRequested(false);
            }
        });

        ((Button)findViewById(R.id.send_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener().onSendRequested(true);
            }
        });

        ((TextView)findViewById(R.id.send_desc_text)).setText(String.format(getResources().getString(R.string.label_send_problem_description_form), 100));

        EditText body = (EditText)findViewById(R.id.report_edit);
        bodyEdit = new WeakReference<EditText>(body);

        body.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(100)
        });

        showBodyHint();

        // Registering a listener makes the view clickable, so taps on its background are consumed
        // here instead of reaching views behind it.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    public String getReportText() {
        return bodyEdit.get().getText().toString();
    }
}
