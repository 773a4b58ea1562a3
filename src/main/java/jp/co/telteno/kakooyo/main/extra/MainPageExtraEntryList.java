/*
 * Wraps a ListView of ExtraEntry rows for one extra page. bind stores the page weakly, builds an
 * ArrayAdapter over the caller's contents list and attaches it to the list. getView inflates a new
 * MainPageExtraEntryListCell or reuses one, then rebinds it to this list and its entry, so the row
 * can reach the page through getPage. After the caller changes the shared contents list, it calls
 * refresh to have the adapter redraw the rows.
 */
package jp.co.telteno.kakooyo.main.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.main.MainView;

public class MainPageExtraEntryList extends LinearLayout
{

	private WeakReference<MainPageExtraPageBase> page;
	private EntryListAdapter adapter;

	private WeakReference<ListView> listView;

	public MainPageExtraEntryList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MainPageExtraEntryList self() {
		return this;
	}
	public void bind(MainPageExtraPageBase extra, List<ExtraEntry> contents)
	{
		this.page = new WeakReference<>(extra);

		ListView list = (ListView)this.findViewById(R.id.list);
		this.listView = new WeakReference<ListView>(list);

		Context ctx = this.getMainView().getActivity().getApplicationContext();

		// Resource id 0 is passed because getView supplies its own rows, so ArrayAdapter's default
		// inflation is never used.
		this.adapter = new EntryListAdapter(ctx, 0, contents);

		list.setAdapter(this.adapter);
	}

	public MainPageExtraPageBase getPage() {return this.page.get();}
	public MainView getMainView() {return this.getPage().getMainView();}

	public void clearAdapter() {
		this.adapter = null;
	}

	public void refresh()
	{
		this.adapter.notifyDataSetChanged();
	}

	private class EntryListAdapter extends ArrayAdapter<ExtraEntry>
	{
		public EntryListAdapter(Context ctx, int resourceId, List<ExtraEntry> contents)
		{
			super(ctx, resourceId, contents);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ExtraEntry val = this.getItem(position);
			View view = convertView;
			// ListView hands back only views this adapter produced, so the cast holds, and a null
			// convertView is the only case that needs a fresh inflation.
			MainPageExtraEntryListCell cell = (MainPageExtraEntryListCell)view;
			if (cell == null) {
				LayoutInflater infl = MainPageExtraEntryList.this.getPage().getActivity().getLayoutInflater();
				cell = (MainPageExtraEntryListCell)infl.inflate(R.layout.main_page_extra_entry_list_cell, null);
			}

			cell.bind(MainPageExtraEntryList.this.self(), val);
			// position is reassigned on every call because a reused cell may have shown another
			// row, and the cell's listeners read this field when they are clicked.
			cell.position = position;

			return cell;
		}

	}

}
