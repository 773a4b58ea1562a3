/*
 * Shows a profile's canvases as a vertical grid backed by the parent UserProfView's RankingResult
 * cache, which supplies the cell count, the items and the id lookups. setPage must run first,
 * since every other method reaches the parent view through the page reference it stores. The cache
 * holds a window of the full list starting at pageIndex, and onVisibilityChanged shifts that
 * window by half its size through the controller.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class UserProfViewPageListGrid extends KKGridView
{
	private WeakReference<UserProfViewPageBase> pageRef;

	////////////////////////////////////////
	// constructor

	public UserProfViewPageListGrid( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	////////////////////////////////////////
	// internal

	private ThumbLoader createShowAnimations()
	{
		// Returns the thumbnail loader held by the parent view's base; setUpdating forwards its
		// flag to it.
		return asScrollView().getBase().thumbLoader;
	}

	////////////////////////////////////////

	@Override
	public FloatSize getCellSize( int type_index )
	{
		// Height is the canvas_cell_h dimension for every type_index, while width is the inherited
		// cellSize width cut to whole pixels.
		int h = getResources().getDimensionPixelSize( R.dimen.canvas_cell_h );
		return new FloatSize( (int)cellSize.width, h );
	}

	public UserProfView asScrollView()
	{
		return pageRef.get().getParentView();
	}

	public void setPage( UserProfViewPageBase page )
	{
		this.pageRef = new WeakReference<>( page );

		int edge_h = getResources().getDimensionPixelSize( R.dimen.canvas_cell_h );
		super.initGrid( asScrollView().getViewBase(), KKScrollView.ScrollOrientation.Vertical, edge_h );
	}

	@Override
	public void setUpdating( boolean value )
	{
		createShowAnimations().onFocusChanged( value );
	}

	@Override
	public void onVisibilityChanged( boolean visible )
	{
		final RankingResult cache = this.asScrollView().cache;
		int size = cache.size();

		// Hidden handles the window's start and shown handles its end; hiding at pageIndex 0, or
		// showing when the last item is missing, falls through to reloading from offset 0.
		if ( !visible )
		{
			ready = false;
			if ( cache.pageIndex > 0 )
			{
				// 手前が存在する
				CanvasInfo item = cache.getItem( 0 );
				if ( item != null )
				{
					// 既存のデータの半分ひいた位置を先頭にする
					int index = cache.pageIndex - size / 2;
					if ( index < 0 ){
						index = 0;
					}

					ScrollPosition scroll_pos = new ScrollPosition();
					scroll_pos.label = item.id;
					scroll_pos.edge = ScrollPosition.Edge.Top;

					asScrollView().getController().loadPage( asScrollView(), index, 50, asScrollView().userInfo.twitterId,
							scroll_pos, false, true, null );
					return;
				}
				return;
			}
		}
		else
		{
			// E.g. pageIndex 100, size 50 and total 150 leave nothing after the window, so no load
			// is made and ready stays unchanged.
			if ( cache.pageIndex + size >= cache.total )
			{
				// 後がない（末尾だった）
				return;
			}

			ready = false;
			CanvasInfo item = cache.getItem( size - 1 );
			if ( item != null )
			{
				// 既存のデータの半分足した位置を先頭にする
				int index = cache.pageIndex + size / 2;

				ScrollPosition scroll_pos = new ScrollPosition();
				scroll_pos.label = item.id;
				scroll_pos.edge = ScrollPosition.Edge.Bottom;

				asScrollView().getController().loadPage( asScrollView(), index, 50, asScrollView().userInfo.twitterId,
						scroll_pos, false, true, null );
				return;
			}
		}

		// 何も取れなかった場合はトップページに戻す
		asScrollView().getController().loadPage( asScrollView(), 0, 50, asScrollView().userInfo.twitterId,
				null, false, true, null );
	}

	@Override
	public int getCellTypeAt( int index )
	{
		// Returns the slot of the cell already bound to this item's id, -1 if no cell is bound to
		// it, or -2 if the cache has no item at index.
		CanvasInfo item = this.asScrollView().cache.getItem( index );
		if ( item != null )
		{
			for ( int i=0;i < cells.size();i++ )
			{
				KKScrollCellView dynamic_cell = cells.get( i ).get();
				UserProfViewPageListGridCell cell = (UserProfViewPageListGridCell)dynamic_cell;
				if ( cell.pageKey.equals( item.id ) )
				{
					return i;
				}
			}

			return -1;
		}
		else
		{
			return -2;
		}
	}

	@Override
	public KKScrollCellView createCell()
	{
		KKScrollCellView cell = (KKScrollCellView)this.getActivity().getLayoutInflater().inflate( R.layout.user_prof_view_page_list_grid_cell, null );
		return cell;
	}

	@Override
	public int getNewCellIndex( int old_index )
	{
		if ( old_index >= 0 && old_index < cells.size() )
		{
			UserProfViewPageListGridCell cell = (UserProfViewPageListGridCell)cells.get( old_index ).get();
			return asScrollView().cache.indexOfName( cell.pageKey );
		}
		else
		{
			return -2;
		}
	}

	@Override
	public int getCellCount() {
		return asScrollView().cache.size();
	}
}
