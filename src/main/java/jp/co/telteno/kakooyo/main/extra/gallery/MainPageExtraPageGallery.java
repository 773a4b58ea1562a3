/*
 * Hosts a vertical grid of canvas cells for one gallery item. open attaches the extra, copies the
 * given item, wires the close button to pop the page and hands itself to the grid, which takes its
 * cell count from cells. Becoming active asks the extra to load the gallery list into this page;
 * release destroys the grid and empties cells before the base release.
 */
package jp.co.telteno.kakooyo.main.extra.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.main.extra.MainPageExtra;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageBase;

/**
 *  MainPageExtraPageGallery
 */
public class MainPageExtraPageGallery extends MainPageExtraPageBase {
	public GalleryItem item = new GalleryItem();

	public WeakReference<MainPageExtraPageGalleryGrid> gridRef;
	public RankingResult cells = new RankingResult();

	private WeakReference<ImageButton> closeButtonRef;

	public MainPageExtraPageGallery( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public void open( MainPageExtra extra, GalleryItem item ) {
		super.attachExtra( extra );

		entryType = MainPageExtra.PageType.Gallery;

		// Copies field by field into the page's own item instead of keeping the caller's object.
		this.item.copyFrom( item );

		ImageButton btn;
		View view = findViewById( R.id.close_btn );
		closeButtonRef = new WeakReference<>( btn=(ImageButton)view );
		btn.setOnClickListener( new View.OnClickListener() {
									@Override
									public void onClick( View view ) {
										if ( getMainView().hasPendingWork() ) {
											return;
										}

										getExtra().popPage( false );
									}
								} );

		view = findViewById( R.id.grid );

		MainPageExtraPageGalleryGrid grid = (MainPageExtraPageGalleryGrid)view;
		gridRef = new WeakReference<>( grid );
		grid.setGallery( this );
	}

	@Override
	public void onActiveChanged( boolean f ) {
		// Only the switch to active triggers a load; going inactive does nothing.
		if ( f ) {
			getExtra().loadGalleryList( this );
		}
	}

	@Override
	public void release() {
		MainPageExtraPageGalleryGrid grid = gridRef.get();
		grid.destroy();

		cells.clear();

		super.release();
	}
}
