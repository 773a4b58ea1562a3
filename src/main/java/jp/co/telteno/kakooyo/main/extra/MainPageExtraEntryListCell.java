/*
 * Fills one row of the extra-page list from an ExtraEntry, picking by entry.kind between a switch
 * row, an indicator row, a bold section header, a row with a trailing button and a plain row.
 * Because ListView reuses cells, bind resets the visibility, listeners, text style, height and
 * padding of the children on every call instead of trusting earlier state. User actions go back to
 * the list's page: a switch toggle to onIndexChecked, a button tap to onScrollPosition and a row
 * tap to onIndexSelected, each with the cell's position field.
 */
package jp.co.telteno.kakooyo.main.extra;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.main.MainView;

public class MainPageExtraEntryListCell extends LinearLayout
{

	/**
	 * Weak back-reference to the owning list, set in bind, so getList and getMainView work only
	 * after bind.
	 */
	private WeakReference<MainPageExtraEntryList> list;
	public WeakReference<Button> button;

	/**
	 * Row index assigned by the adapter after bind; the listeners read it at click time, so a
	 * reused cell reports its current row.
	 */
	public int position;

	/**
	 * Title colors captured from the inflated layout on the first bind, so later binds can undo
	 * the half-white tint that the plain kind applies.
	 */
	private ColorStateList defaultTitleColors;

	public MainPageExtraEntryListCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private MainPageExtraEntryList getList() {return this.list.get();}
	private MainView getMainView() {return this.getList().getMainView();}

	public void bind(MainPageExtraEntryList list, ExtraEntry entry) {
		this.list = new WeakReference<>(list);

		final LinearLayout bg = (LinearLayout)this.findViewById(R.id.entry_bg);
		final TextView ttl = (TextView)this.findViewById(R.id.entry_txt);
		final TextView desc = (TextView)this.findViewById(R.id.entry_desc);
		final ImageView indicator = (ImageView)this.findViewById(R.id.entry_indicator);
		final Switch sw = (Switch)this.findViewById(R.id.entry_sw);
		final Button btn = (Button)this.findViewById(R.id.entry_btn);

		this.button = new WeakReference<>(btn);

		if (this.defaultTitleColors == null) {
			this.defaultTitleColors = ttl.getTextColors();
		}
		ttl.setTextColor(this.defaultTitleColors);

		AbsListView.LayoutParams lp;
		// Every branch sets the visibility of ttl, indicator, sw and btn and clears the listeners
		// it does not use, so no state from the previous row survives; a new kind has to do the
		// same.
		switch (entry.kind)
		{
			case Switch:
				bg.setBackground(this.getMainView().getDrawableCompat(R.drawable.main_page_extra_cell_bg));
				ttl.setVisibility(View.VISIBLE);
				ttl.setText(entry.title);
				ttl.setTypeface(Typeface.DEFAULT);
				ttl.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dp14));
				indicator.setVisibility(View.GONE);
				sw.setVisibility(View.VISIBLE);
				// The old listener is removed before setChecked, or restoring the saved state
				// would fire onIndexChecked as if the user had toggled it, possibly with a stale
				// handler.
				sw.setOnCheckedChangeListener(null);
				sw.setChecked(entry.checked);
				sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b)
					{

						MainPageExtraEntryListCell.this.getList().getPage().onIndexChecked(MainPageExtraEntryListCell.this.position, b);
					}

				});
				btn.setVisibility(View.GONE);
				btn.setOnClickListener(null);
				lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.dp44));
				this.setLayoutParams(lp);
				ttl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				ttl.setPadding(0, 0, 0, 0);
				break;
			case Indicator:
				bg.setBackground(this.getMainView().getDrawableCompat(R.drawable.main_page_extra_cell_bg));
				ttl.setVisibility(View.VISIBLE);
				ttl.setText(entry.title);
				ttl.setTypeface(Typeface.DEFAULT);
				ttl.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dp14));
				indicator.setVisibility(View.VISIBLE);
				sw.setVisibility(View.GONE);
				sw.setOnCheckedChangeListener(null);
				btn.setVisibility(View.GONE);
				btn.setOnClickListener(null);
				lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.dp44));
				this.setLayoutParams(lp);
				ttl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				ttl.setPadding(0, 0, 0, 0);
				break;
			case Spacer:
				// This disable is only provisional, because the showIndicator check after the
				// switch sets the enabled state again for every kind.
				this.setEnabled(false);
				bg.setBackground(null);
				bg.setBackgroundColor(Color.TRANSPARENT);
				ttl.setVisibility(View.VISIBLE);
				ttl.setText(entry.title);
				ttl.setTypeface(Typeface.DEFAULT_BOLD);
				ttl.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dp16));
				indicator.setVisibility(View.GONE);
				sw.setVisibility(View.GONE);
				sw.setOnCheckedChangeListener(null);
				btn.setVisibility(View.GONE);
				btn.setOnClickListener(null);
				// Spacer rows take their own height resource, and a bottom-aligned title with 4dp
				// of bottom padding, so the header text sits at the foot of the row.
				lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.main_extra_entry_spacer_h));
				this.setLayoutParams(lp);
				ttl.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				ttl.setPadding(0, 0, 0, this.getResources().getDimensionPixelSize(R.dimen.dp4));
				break;
			case Button:
				bg.setBackground(this.getMainView().getDrawableCompat(R.drawable.main_page_extra_cell_bg));
				ttl.setVisibility(View.VISIBLE);
				ttl.setText(entry.title);
				ttl.setTypeface(Typeface.DEFAULT);
				ttl.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dp14));
				indicator.setVisibility(View.GONE);
				sw.setVisibility(View.GONE);
				sw.setOnCheckedChangeListener(null);
				btn.setVisibility(View.VISIBLE);
				// The button label comes from entry.detail, and a tap reports the row through
				// onScrollPosition rather than onIndexSelected.
				btn.setText(entry.detail);
				btn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						MainPageExtraEntryListCell.this.getList().getPage().onScrollPosition(MainPageExtraEntryListCell.this.position);
					}});
				lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.dp44));
				this.setLayoutParams(lp);
				ttl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				ttl.setPadding(0, 0, 0, 0);
				break;
			default:
				bg.setBackground(this.getMainView().getDrawableCompat(R.drawable.main_page_extra_cell_bg));
				ttl.setVisibility(View.VISIBLE);
				ttl.setText(entry.title);
				ttl.setTypeface(Typeface.DEFAULT);
				ttl.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dp14));
				indicator.setVisibility(View.GONE);
				sw.setVisibility(View.GONE);
				sw.setOnCheckedChangeListener(null);
				btn.setVisibility(View.GONE);
				btn.setOnClickListener(null);
				this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.dp44)));
				ttl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				ttl.setPadding(0, 0, 0, 0);
				// A plain row without an indicator gets a dimmed white_half title, and the color
				// reset near the top of bind undoes this when the cell is reused.
				if (!entry.showIndicator) {
					ttl.setTextColor(ContextCompat.getColor(this.getMainView().getActivity().getApplicationContext(), R.color.white_half));
				}
				break;
		}

		// A null summary hides the description line, while an empty string still shows it with no
		// text.
		if (entry.summary != null) {
			desc.setVisibility(View.VISIBLE);
			desc.setText(entry.summary);
		} else {
			desc.setVisibility(View.GONE);
		}

		// showIndicator alone decides whether the whole row is tappable, whatever its kind; when
		// it is false the cell is disabled and its row listener is removed.
		if (entry.showIndicator) {
			this.setEnabled(true);
			this.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {

					MainPageExtraEntryListCell.this.getList().getPage().onIndexSelected(MainPageExtraEntryListCell.this.position);
				}});
		} else {
			this.setEnabled(false);
			this.setOnClickListener(null);
		}

	}

}
