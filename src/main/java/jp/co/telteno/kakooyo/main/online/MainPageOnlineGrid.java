/*
 * Grid for the online canvas list held by a MainPageOnline page, which holds only a window of a
 * longer list. In canvasList, pageIndex is treated as the offset of the first loaded item and
 * total as the full count. Besides the same cell-to-item mapping by pageKey as the local grid,
 * onVisibilityChanged asks the page to load a window further toward the head or tail, anchored on
 * the current first or last item's id. setPage must be called first, since every method reaches
 * the page through its weak reference.
 */
package jp.co.telteno.kakooyo.main.online;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class MainPageOnlineGrid extends KKGridView {
    public WeakReference<MainPageOnline> page;

    public MainPageOnlineGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPageOnline getPage() { return this.page.get(); }

    public void setPage( MainPageOnline fragment ) {
        Resources r = getResources();

        this.page = new WeakReference<>(fragment);

        int cellHeight = r.getDimensionPixelSize(R.dimen.canvas_cell_h);
        // The cell height is passed to initGrid here, while the local grid passes 0.
        super.initGrid(createShowAnimations(), KKScrollView.ScrollOrientation.Vertical, cellHeight);
    }

    @Override
    public void setUpdating( boolean waiting ) {
        // Same forwarding as the local grid: createMoveAnimations returns the thumbLoader
        // thumbnail loader.
        createMoveAnimations().onFocusChanged( waiting );
    }

    public MainView createShowAnimations() { return getPage().getMainView(); }

    @Override
    public int getCellCount() {
        return page.get().canvasList.size();
    }

    @Override
    public FloatSize getCellSize(int index) {
        int h = getResources().getDimensionPixelSize(R.dimen.canvas_cell_h);
        return new FloatSize((int)cellSize.width, h);
    }

    /**
     * The flag picks the direction: false extends toward the head, true toward the tail. Nothing
     * is queued while the main view has pending work.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if( createShowAnimations().hasPendingWork() ) return;

        RankingResult pageList = getPage().canvasList;
        int total = pageList.total;
        int len = pageList.size();
        int index;

        if( ! visible ) {  // 先頭側に拡張する
            this.ready = false;

            // Already at the head (pageIndex 0 or less), the list is reloaded from position 0 with
            // 100 items instead of being extended.
            if( pageList.pageIndex <= 0 ){
                getPage().enqueueListLoad( 0, 100, null, true, true, null );
                return;
            }

            CanvasInfo first = pageList.getItem(0);

            if( first != null ) {
                // The new window starts half the loaded length earlier, clamped to 0. Example:
                // pageIndex 120 with 100 items gives 70; pageIndex 30 gives -20, which becomes 0.
                index = pageList.pageIndex - len/2;
                if( index < 0 ) index = 0;

                // The load is anchored on the current first item's id at the Top edge.
                ScrollPosition pos = new ScrollPosition();
                pos.label = first.id;
                pos.edge = ScrollPosition.Edge.Top;

                getPage().enqueueListLoad( index, 100, pos, false, false, null);
            }
        }
        else { // 末尾側に拡張する
            // Extends only when items remain beyond the loaded window. Example: pageIndex 100, 100
            // loaded, total 250: 200 < 250, so a load from 150 is queued.
            if ( pageList.pageIndex + len < total ) {
                this.ready = false;

                CanvasInfo last = pageList.getItem(len-1);

                if (last != null) {
                    // Unlike the head case, this start is not clamped against total.
                    index = pageList.pageIndex + len/2;

                    ScrollPosition pos = new ScrollPosition();

                    pos.label = last.id;
                    pos.edge = ScrollPosition.Edge.Bottom;

                    getPage().enqueueListLoad( index, 100, pos, false, false, null);
                }
                else {
                    // With no last item to anchor on, the list is reloaded from position 0.
                    getPage().enqueueListLoad( 0, 100, null, true, true, null );
                }
            }
        }
    }

    /**
     * Same rule as the local grid: the slot of the cell whose pageKey equals the item's id, -1
     * when no cell shows it, -2 when there is no item at index.
     */
    @Override
    public int getCellTypeAt( int index ) {
        CanvasInfo item = getPage().canvasList.getItem(index);

        if( item != null ) {
            for (int i = 0; i < cells.size(); i++) {
                MainPageOnlineGridCell cell = (MainPageOnlineGridCell) cells.get(i).get();

                if (cell.pageKey.equals(item.id)) {
                    return i;
                }
            }
            return -1;
        }
        return -2;
    }

    @Override
    public KKScrollCellView createCell() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        return (KKScrollCellView) inflater.inflate(R.layout.main_page_online_grid_cell, null);
    }

    /**
     * Translates a cell slot to its item's current list position by pageKey, or -2 for a slot
     * outside cells.
     */
    @Override
    public int getNewCellIndex(int index) {
        if( index < 0 || index >= cells.size() ) return -2;

        MainPageOnlineGridCell cell = (MainPageOnlineGridCell) cells.get(index).get();

        int newIndex = getPage().canvasList.indexOfName(cell.pageKey);
        return newIndex;
    }

    /**
     * Resolved through the page's MainView; createCell uses it to get the layout inflater.
     */
    @Override
    public ActivityBase getActivity() { return getPage().getMainView().getActivity(); }

    /**
     * Returns the app-wide thumbLoader that setUpdating forwards to.
     */
    public ThumbLoader createMoveAnimations() { return getPage().getMainView().getBaseManager().thumbLoader; }
}
