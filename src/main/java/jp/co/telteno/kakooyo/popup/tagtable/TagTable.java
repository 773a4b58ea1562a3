/*
 * Shows a list of tag cells with an add bar and a "nothing" bar, and sends add, remove and select
 * requests to a listener instead of changing the list itself. init must run first, because it
 * resolves the child views and the weakly held base and listener that every other method reads.
 * addTags inflates one TagTableCell per pair through createCell, appends it to the cell pane and
 * to cells, then sets which bars are visible. Cells call back into onDeleteClicked and
 * onTagClicked, which pass the tag name to the listener.
 */
package jp.co.telteno.kakooyo.popup.tagtable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.model.StringPair;
import jp.co.telteno.kakooyo.lib.Utils;

public class TagTable extends LinearLayout {

	/**
	 * The listener and the base are held weakly, so the owner has to keep them alive for as long
	 * as this table is in use.
	 */
	private WeakReference<TagTableListener> listener;
	private WeakReference<ViewBase> base;
	
	/**
	 * Upper limit on the cell count while the add bar stays visible; set from numTags in init.
	 */
	private int maxVisible;
	private boolean deletable;
	private boolean readOnly;
	
	private boolean hideAdd;

	/**
	 * Cells in the order they were added, which is also the order used by indexOfTag and
	 * getTagNames.
	 */
	public List<WeakReference<TagTableCell>> cells = new ArrayList<WeakReference<TagTableCell>>();
	
	public WeakReference<TagTableCellPane> cellPane;
	public WeakReference<LinearLayout> addBar;
	private WeakReference<ImageButton> addButton;
	public WeakReference<EditText> nameEdit;
	public WeakReference<LinearLayout> nothingBar;
	
	public TagTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private ViewBase getBase() {
		return base.get();
	}
	private AppRoot getSettings() {
		return getBase().getBaseManager();
	}
	private TagTableListener getListener() {
		return listener.get();
	}
	
	/**
	 * Returns the position of the first cell whose name equals the given one, or -1 for a null or
	 * empty name or when nothing matches.
	 */
	public int indexOfTag(String name) {
		if (name!=null) {
			if (name.length()>0) {
				for (int idx=0 ; idx<cells.size() ; idx++) {
					if (name.equals(cells.get(idx).get().tagName)) {
						return idx;
					}
				}
			}
		}
		
		return -1;
	}
	
	public ActivityBase getActivity() {
		return getBase().getActivity();
	}
	
	public TagTableCell createCell(StringPair data) {
		TagTableCell cell = (TagTableCell)getActivity().getLayoutInflater().inflate(R.layout.tag_table_cell, null);
		
		// A cell gets a delete button when the whole table allows deletion, or when the account
		// manager matches the pair's second value, even if the table does not.
		boolean deletable = this.deletable || getSettings().accountManager.matchesId(data.second);
		// In read-only mode the tag text does not respond to clicks.
		boolean selectable = !readOnly;
		
		cell.bind(this, data.first, deletable, selectable);
		return cell;
	}
	
	public void addTags(List<StringPair> tags) {
		if (tags!=null) {
			for (int i=0 ; i<tags.size() ; i++) {
				TagTableCell cell = createCell(tags.get(i));
				cellPane.get().addView(cell);
				
				this.cells.add(new WeakReference<TagTableCell>(cell));
			}
		}
		
		// With hideAdd the add bar is always hidden and the nothing bar shows only when there are
		// no cells. Otherwise the nothing bar is hidden and the add bar shows while the count is
		// below maxVisible. For example, with maxVisible 3, two cells leave it visible and a third
		// hides it.
		if (hideAdd) {
			addBar.get().setVisibility(View.GONE);
			if (cells.size() > 0) {
				nothingBar.get().setVisibility(View.GONE);
			}
			else {
				nothingBar.get().setVisibility(View.VISIBLE);
			}
		}
		else {
			nothingBar.get().setVisibility(View.GONE);
			
			if (this.cells.size() < maxVisible) {
				addBar.get().setVisibility(View.VISIBLE);
			}
			else {
				addBar.get().setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Must be called once after inflation and before addTags, because addTags and the click
	 * handlers read the views resolved here.
	 */
	public void init(ViewBase base, TagTableListener listener, int numTags, boolean hasDeleteBtn, boolean readOnly, boolean hideAdd) {
		this.base = new WeakReference<ViewBase>(base);
		this.listener = new WeakReference<TagTableListener>(listener);
		
		this.maxVisible = numTags;
		this.deletable = hasDeleteBtn;
		this.readOnly = readOnly;
		
		this.hideAdd = hideAdd;

		TagTableCellPane cp = (TagTableCellPane)findViewById(R.id.cell_pane);
		this.cellPane = new WeakReference<TagTableCellPane>(cp);
		
		LinearLayout ab = (LinearLayout)findViewById(R.id.add_bar);
		this.addBar = new WeakReference<LinearLayout>(ab);
		
		ImageButton as = (ImageButton)findViewById(R.id.add_btn);
		this.addButton = new WeakReference<ImageButton>(as);
		
		// The add button and the keyboard's done or next action both send the current text of the
		// name field to onAddTag. The field is not cleared here.
		as.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = TagTable.this.nameEdit.get().getText().toString();
				TagTable.this.getListener().onAddTag(name);
			}
		});
		
		EditText ne = (EditText)findViewById(R.id.name_edit);
		this.nameEdit = new WeakReference<EditText>(ne);
		ne.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the done and next actions are consumed; any other action returns false so
				// the system handles it.
				boolean retval = false;
				
				// 改行キー
				if (actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT) {
					String name = TagTable.this.nameEdit.get().getText().toString();
					TagTable.this.getListener().onAddTag(name);
					retval = true;
				}

				return retval;
			}
		});
		
		LinearLayout ns = (LinearLayout)findViewById(R.id.nothing_bar);
		this.nothingBar = new WeakReference<LinearLayout>(ns);
	}
	
	public void onDeleteClicked(TagTableCell cell) {
		getListener().onRemoveTag(cell.tagName);
	}
	
	/**
	 * Empties the cell list and detaches both input listeners before the view tree is passed to
	 * Utils.recycleView.
	 */
	public void destroy() {
		cells.clear();
		
		addButton.get().setOnClickListener(null);
		nameEdit.get().setOnEditorActionListener(null);
		
		Utils.recycleView(this);
	}

	public void onTagClicked(TagTableCell cell) {
		getListener().onSelectTag(cell.tagName);
	}
	
	/**
	 * Names are returned in cell order; an empty table yields an empty array.
	 */
	public String[] getTagNames() {
		String [] names = new String[cells.size()];
		for ( int idx=0 ; idx<cells.size() ; idx++ ) {
			names[idx] = cells.get(idx).get().tagName;
		}
		
		return names;
	}
}
