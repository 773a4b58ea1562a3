/*
 * Grid cell for one canvas in the profile list; it extends the online main-page cell and sends its
 * button actions to the controller of the owning UserProfViewPageListGrid's parent view.
 * setScrollView attaches the listeners and sets the background. Play buttons pass pageKey with a
 * CanvasMode, while the other actions look up the item at index in the parent view's cache and do
 * nothing if that item is null.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.main.online.MainPageOnlineGridCell;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.view.CounterIconView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class UserProfViewPageListGridCell extends MainPageOnlineGridCell
{
	////////////////////////////////////////
	// constructor

	public UserProfViewPageListGridCell( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	////////////////////////////////////////
	// internal

	private UserProfView getPageView()
	{
		// Casts getGridView(), so the cell works only inside a UserProfViewPageListGrid.
		return ((UserProfViewPageListGrid)this.getGridView()).asScrollView();
	}

	private UserProfActions getActions()
	{
		return this.getPageView().getController();
	}

	////////////////////////////////////////

	@Override
	public void onIconSelected( CounterIconView target )
	{
		// Looks the item up by index in the profile cache returned by getPageList.
		CanvasInfo item = getPageList().getItem( index );
		if ( item != null )
		{
			this.getActions().openHelp( item.id );
		}
	}

	@Override
	public void setScrollView( KKScrollView scroll_view )
	{
		super.setScrollView( scroll_view );

		// Each setOnClickListener call replaces any earlier listener on that button.
		this.thumbBtn.get().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// pageKey is read at click time, so a reused cell plays the canvas it currently
				// shows.
				UserProfViewPageListGridCell.this.getActions().requestPlay( CanvasView.CanvasMode.PlayAuto, pageKey );
			}
		} );

		this.infoBtn.get().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				CanvasInfo item = UserProfViewPageListGridCell.this.getPageList().getItem( index );
				if ( item != null )
				{
					UserProfViewPageListGridCell.this.getActions().openSettings(item.id);
				}
			}
		} );

		this.iconView.get().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				CanvasInfo item = UserProfViewPageListGridCell.this.getPageList().getItem( index );
				if ( item != null )
				{
					// Uses item.twitterId, while the other actions pass item.id or pageKey.
					UserProfViewPageListGridCell.this.getActions().openProfile( item.twitterId );
				}
			}
		} );

		this.shareBtn.get().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				CanvasInfo item = UserProfViewPageListGridCell.this.getPageList().getItem( index );
				if ( item != null )
				{
					// Share forwards the whole CanvasInfo to updateItem.
					getActions().updateItem( item );
				}
			}
		} );

		this.liveDrawBtn.get().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				UserProfViewPageListGridCell.this.getActions().requestPlay( CanvasView.CanvasMode.DrawLive, pageKey );
			}
		} );

		this.livePlayBtn.get().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				UserProfViewPageListGridCell.this.getActions().requestPlay( CanvasView.CanvasMode.PlayLive, pageKey );
			}
		} );

		this.pastDigestBtn.get().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				UserProfViewPageListGridCell.this.getActions().requestPlay( CanvasView.CanvasMode.PlayDigest, pageKey );
			}
		} );

		this.pastPlayBtn.get().setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				UserProfViewPageListGridCell.this.getActions().requestPlay( CanvasView.CanvasMode.PlayPast, pageKey );
			}
		} );

		// 背景の色を変更する

		Context basic_context = this.getPageView().getBase().getActivity().getApplicationContext();

		// The layout must contain a LinearLayout with id cell_bg; the colour is resolved through
		// the application context.
		LinearLayout linearLayout = (LinearLayout)findViewById( R.id.cell_bg );
		linearLayout.setBackgroundColor(
				ContextCompat.getColor( basic_context, R.color.userprof_cell_bg ) );
	}

	@Override
	public RankingResult getPageList()
	{
		// Points the inherited item lookups at the same cache the grid counts, so index refers to
		// a position in that window.
		return this.getPageView().cache;
	}
}
