/*
 * Base view for pages inside MainPageExtra, with empty hooks for selection, checks, scrolling,
 * focus, loading and similar events that subclasses override and that the entry list cells call.
 * attachExtra links the page weakly to its MainPageExtra, and getMainView, getActivity and
 * getSession reach the app through that link. A CallbackHolder placed in worker is dispatched on
 * the first size change and then dropped. release clears worker and the click listener and
 * recycles the view.
 */
package jp.co.telteno.kakooyo.main.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.MainView;

public class MainPageExtraPageBase extends LinearLayout
{

	public enum Orientation
	{
		Horizon,
		Vertical
	}

	public MainPageExtra.PageType entryType;
	public CallbackHolder worker;
	/**
	 * Defaults to Horizon unless a subclass or caller sets another value.
	 */
	public Orientation orientation = Orientation.Horizon;
	public WeakReference<MainPageExtra> extra;

	public MainPageExtra getExtra() {return this.extra.get();}
	public MainPageExtraPageBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void attachExtra(MainPageExtra extra) {
		this.extra = new WeakReference<>(extra);

		// Swallow clicks so they do not reach views behind the page
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}});
	}

	public void onIndexSelected(int index){}
	public void onIndexChecked(int index, boolean b) {}
	public void onTitleChanged(String title) {}
	public void applyCellInfo(SavedEntry entry) {}

	/**
	 * The base only copies entryType into the saved entry; it does not use prevId and leaves that
	 * to subclasses.
	 */
	public void applyType(SavedEntry entry, String prevId) {
		entry.entry = this.entryType;
	}

	public void onActiveChanged(boolean b) {}
	public MainView getMainView() {return this.getExtra().getMainView();}
	public void onScrollPosition(int position){}
	public void onFocusChanged(boolean b) {}
	public AppRoot getSession() {return this.getMainView().getBaseManager();}

	public void onSelectedChanged(boolean selected) {}
	public ActivityBase getActivity() { return this.getMainView().getActivity();}


	public void onLoadingChanged(boolean loading) {}
	public void release() {
		this.worker = null;
		this.setOnClickListener(null);
		Utils.recycleView(this);
	}

	public void onReady() {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{

		// Skipped in the layout editor preview, so the callback never runs there.
		if (this.isInEditMode())
		{
			return;
		}

		// Run the pending callback once, after the first layout
		if (this.worker != null)
		{
			this.worker.dispatch();
			// Clearing worker makes any later size change, such as a resize, leave the callback
			// alone.
			this.worker = null;
		}
	}

}
