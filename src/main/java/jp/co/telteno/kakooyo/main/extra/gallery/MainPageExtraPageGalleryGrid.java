/*
 * Lays out gallery cells in a vertical grid whose cell count is the size of the gallery page's
 * cells. setGallery stores the page, then starts the grid with the main view taken from it.
 * createShowAnimations reaches the thumbnail loader through that same main view, and setUpdating
 * forwards its flag to the loader's onFocusChanged.
 */
package jp.co.telteno.kakooyo.main.extra.gallery;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

/**
 *  MainPageExtraPageGalleryGrid
 *  
 */
public class MainPageExtraPageGalleryGrid extends KKGridView {
	private WeakReference<MainPageExtraPageGallery> galleryRef;

	public MainPageExtraPageGalleryGrid( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	private MainView createMoveAnimations() {
		return asScrollView().getMainView();
	}

	@Override
	public FloatSize getCellSize( int index ) {
		// Every index gets the grid's current cell width truncated to int and a fixed height from
		// canvas_cell_h, so a width of 240.6 gives 240.
		int height = getResources().getDimensionPixelSize( R.dimen.canvas_cell_h );
		return new FloatSize( (int)cellSize.width, height );
	}

	public MainPageExtraPageGallery asScrollView() {
		return galleryRef.get();
	}

	public void setGallery( MainPageExtraPageGallery gallery ) {
		// Must be set before initGrid, because initGrid's first argument is read through galleryRef.
		galleryRef = new WeakReference<>( gallery );
		super.initGrid( createMoveAnimations(), KKScrollView.ScrollOrientation.Vertical, 0 );
	}

	@Override
	public void setUpdating( boolean f ) {
		createShowAnimations().onFocusChanged( f );
	}

	public ThumbLoader createShowAnimations() {
		return createMoveAnimations().getBaseManager().thumbLoader;
	}

	@Override
	public KKScrollCellView createCell() {
		// A null parent means the inflated cell is not attached to any layout here.
		return (KKScrollCellView)getActivity().getLayoutInflater()
							.inflate( R.layout.main_page_extra_gallery_grid_cell, null );
	}

	@Override
	public int getCellCount() {
		return asScrollView().cells.size();
	}
}
