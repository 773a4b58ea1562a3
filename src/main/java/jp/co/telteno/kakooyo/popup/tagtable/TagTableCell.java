/*
 * Shows one tag as a name label plus an optional delete button, and forwards clicks on either to
 * the owning TagTable. bind must be called once after the cell layout is inflated. It sets up the
 * table reference, the delete button and the label's color and click handler.
 */
package jp.co.telteno.kakooyo.popup.tagtable;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class TagTableCell extends LinearLayout {

	private WeakReference<TagTable> table;

	public String tagName;
	
	public TagTableCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private TagTableCell self() {
		return this;
	}

	/**
	 * The table reference is stored first because the color lookup below reaches the activity
	 * through it. A non-deletable cell has its delete button removed from the layout. A selectable
	 * cell shows cyan text that reports clicks, and a non-selectable one shows white text that
	 * ignores clicks.
	 */
	public void bind(TagTable table, final String tagName, boolean deletable, boolean selectable) {
		this.table = new WeakReference<TagTable>(table);
		
		ImageButton del = (ImageButton)findViewById(R.id.del_btn);
		if (deletable) {
			del.setOnClickListener(new OnClickListener() { public void onClick(View v) { TagTableCell.this.table.get().onDeleteClicked(self()); }});
		}
		else {
			del.setVisibility(View.GONE);
		}

		TextView text = (TextView)findViewById(R.id.tag_name_text);
		text.setText(tagName);
		
		Context app = this.table.get().getActivity().getApplicationContext();
		
		if (selectable) {
			text.setTextColor(ContextCompat.getColor(app, R.color.cyan));
			text.setOnClickListener(new OnClickListener() { public void onClick(View v) { TagTableCell.this.table.get().onTagClicked(self()); }});
		}
		else {
			text.setTextColor(ContextCompat.getColor(app, R.color.white));
		}
		
		// tagName is what the table passes to its listener, so it must hold the bound name.
		this.tagName = tagName;
	}
	
}
