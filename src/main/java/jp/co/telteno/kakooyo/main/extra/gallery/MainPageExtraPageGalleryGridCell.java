/*
 * Shows one gallery canvas in a grid cell: its title, its formatted creation date and a thumbnail
 * loaded on demand. setScrollView finds the child views and wires the thumbnail and choice
 * buttons, and both pass filePath and the gallery's item to the extra's upload call. setActive
 * fills the texts from the gallery's cells at this cell's index and, when activated, starts a
 * thumbnail request through the grid's loader. setBitmap shows a delivered bitmap and keeps it,
 * and reset, also run by recycle, cancels any pending request and recycles that bitmap.
 */
package jp.co.telteno.kakooyo.main.extra.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.extra.MainPageExtra;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.view.KKGridCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

/**
 *	MainPageExtraPageGalleryGridCell
 */
public class MainPageExtraPageGalleryGridCell extends KKGridCellView {
	public String filePath;

	private WeakReference<ImageView> thumbRef;
	public WeakReference<Button> thumbButtonRef;
	private WeakReference<TextView> titleRef;
	private WeakReference<TextView> dateRef;
	public WeakReference<Button> choiceButtonRef;

	/**
	 * Zero means no thumbnail request is pending, and reset relies on this.
	 */
	private int requestId;
	public Bitmap bitmap;

	public MainPageExtraPageGalleryGridCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private MainPageExtraPageGallery getGallery() {
		return ((MainPageExtraPageGalleryGrid)getGridView()).asScrollView();
	}

	private MainPageExtra getExtraPage() {
		return getGallery().getExtra();
	}

	private ThumbLoader getMainView() {
		return ((MainPageExtraPageGalleryGrid)getGridView()).createShowAnimations();
	}

	@Override
	public void recycle() {
		Utils.logMessage( "MainPageExtraPageGalleryGridCell", "destroy(" + index + ")" );
		reset();

		super.recycle();
	}
	
	@Override
	public void setScrollView( KKScrollView view ) {
		super.setScrollView( view );

		ImageView img;
		View view2 = findViewById( R.id.canvas_thumb );

		thumbRef = new WeakReference<>( img=(ImageView)view2 );

		Button btn;
		view2 = findViewById( R.id.thumb_btn );

		thumbButtonRef = new WeakReference<>( btn=(Button)view2 );
		btn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View view ) {
				MainPageExtra page = getExtraPage();
				page.uploadToTinami( filePath, getGallery().item );
			}
		} );

		// TextView（タイトル）
		TextView text;
		view2 = findViewById( R.id.canvas_title );

		titleRef = new WeakReference<>( text=(TextView)view2 );

		// TextView（日時）
		view2 = findViewById( R.id.create_date );

		dateRef = new WeakReference<>( text=(TextView)view2 );

		view2 = findViewById( R.id.choice_btn );

		choiceButtonRef = new WeakReference<>( btn=(Button)view2 );
		btn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View view ) {
				MainPageExtra page = getExtraPage();
				page.uploadToTinami( filePath, getGallery().item );
			}
		} );
	}

	@Override
	public void setActive( boolean f ) {
		CanvasInfo canvas = getGallery().cells.getItem( index );
		// An index with no canvas leaves filePath, the texts and the thumbnail unchanged.
		if ( canvas != null ) {
			Resources res = getResources();
			filePath = canvas.id;

			// タイトルの表示
			TextView text = titleRef.get();
			text.setText( canvas.title );

			// The formatted date fills the first slot of label_span_form, and the second slot gets
			// an empty string.
			String date = Utils.formatDate( canvas.createdAt, "yyyy-MM-dd HH:mm" );

			// 日時の表示
			text = dateRef.get();
			text.setText(String.format( res.getString(R.string.label_span_form), date, "") );

			if ( f ) {
				// The grid's updating flag, which reaches the loader's onFocusChanged, is raised
				// around the reset and the new request and lowered right after.
				getGridView().setUpdating( true );
				// Clearing first cancels any earlier request and drops its bitmap, so each cell
				// has at most one request pending.
				reset();

				requestId = getMainView().requestCanvasThumb( MainPageExtraPageGalleryGridCell.this, filePath );

				getGridView().setUpdating( false );
			}
		}
	}

	@Override
	public void reset() {
		// Zeroing requestId after cancelling keeps a later reset from cancelling the same request
		// again.
		if ( requestId != 0 ) {
			getMainView().cancelThumbRequest( requestId );
			requestId = 0;
		}

		// The bitmap kept by setBitmap is recycled and dropped, then the ImageView's image is
		// cleared.
		if ( bitmap != null ) {
			bitmap.recycle();
			bitmap = null;
		}

		thumbRef.get().setImageBitmap( null );
	}

	@Override
	public void setBitmap( Bitmap bitmap ) {
		thumbRef.get().setImageBitmap( bitmap );
		// Kept so that reset can recycle it later.
		this.bitmap = bitmap;
	}
}
