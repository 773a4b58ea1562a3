/*
 * Adapts the local canvas list held by a MainPageLocal page to the generic KKGridView: the cell
 * count comes from the page's canvasList, and cells are inflated from the local cell layout.
 * setPage must run before anything else, because every lookup reaches the page through the weak
 * reference it sets, and initGrid is started there. Cells are matched to list items by pageKey.
 * This lets the base grid find which existing cell already shows an item, and where a cell's item
 * moved after the list changed.
 */
package jp.co.telteno.kakooyo.main.local;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class MainPageLocalGrid extends KKGridView {
    private WeakReference<MainPageLocal> page;

    public MainPageLocalGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the page fragment, or null once the weak reference has been cleared.
     */
    public MainPageLocal asScrollView() { return page.get(); }

    public void setPage( MainPageLocal fragment ) {
        page = new WeakReference<>(fragment);

        super.initGrid(createShowAnimations(), KKScrollView.ScrollOrientation.Vertical, 0);
    }

    @Override
    public void setUpdating( boolean waiting ) {
        // Passes the grid's updating flag to the thumbnail loader; cells bracket their thumbnail
        // requests with setUpdating(true) and setUpdating(false).
        getThumbnailLoader().onFocusChanged( waiting );
    }

    public MainView createShowAnimations() { return this.asScrollView().getMainView(); }
    @Override
    public int getCellCount() {
        return page.get().canvasList.size();
    }
    @Override
    public FloatSize getCellSize(int index) {
        // The index is ignored: every cell gets the grid's current cellSize width and the fixed
        // canvas_cell_h height in pixels.
        int h = getResources().getDimensionPixelSize( R.dimen.canvas_cell_h );
        return new FloatSize((int)cellSize.width, h);
    }

    /**
     * Returns the slot in cells of the cell already showing the item at index, matched by its
     * pageKey against item.id. It returns -1 when no cell shows that item and -2 when the list has
     * no item at index.
     */
    @Override
    public int getCellTypeAt( int index ) {
        CanvasInfo item = asScrollView().canvasList.getItem( index );

        if( item != null ) {
            for( int i = 0; i < cells.size(); i++ ) {
                MainPageLocalGridCell cell = (MainPageLocalGridCell) cells.get(i).get();

                if( cell.pageKey.equals(item.id) ) {
                    return i;
                }
            }
            return -1;
        }
        return -2;
    }

    /**
     * Linear search over cells that skips references already cleared; null means no live cell
     * carries that key.
     */
    public MainPageLocalGridCell findCell( String pageKey ) {
        for( int i = 0; i < cells.size(); i++ ) {
            MainPageLocalGridCell cell = (MainPageLocalGridCell) cells.get(i).get();

            if( cell != null && cell.pageKey.equals(pageKey) ) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Maps a cell slot to the list position its item now holds, using indexOfName on the cell's
     * pageKey; a slot outside cells gives -2. Example: slot 3 shows key k, and k now sits at list
     * position 7, so the result is 7.
     */
    @Override
    public int getNewCellIndex(int index) {
        if( index < 0 || index >= cells.size() ) return -2;

        MainPageLocalGridCell cell = (MainPageLocalGridCell) cells.get(index).get();

        int newIndex = asScrollView().canvasList.indexOfName(cell.pageKey);
        return newIndex;
    }

    @Override
    public KKScrollCellView createCell() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        KKScrollCellView view = (KKScrollCellView) inflater.inflate(R.layout.main_page_local_grid_cell, null);

        return view;
    }

    /**
     * Thumbnails come from the app-wide thumbLoader, reached through the page's MainView.
     */
    public ThumbLoader getThumbnailLoader() { return this.asScrollView().getMainView().getBaseManager().thumbLoader; }
}
