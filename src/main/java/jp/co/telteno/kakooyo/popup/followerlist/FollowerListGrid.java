/*
 * Vertical grid of fixed-height rows that shows the popup's userList and asks for pages as the
 * list is expanded or collapsed. It reaches the list, callback and AppRoot through its popup, so
 * setPopup must run before any other call. Cells and items are matched by key in both directions:
 * a cell's userId against an item's avatarUrl.
 */
package jp.co.telteno.kakooyo.popup.followerlist;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.KeyedItemList;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class FollowerListGrid
	extends KKGridView
{
	/**
	 * Held weakly, so the grid does not keep its popup reachable; null until setPopup.
	 */
	private WeakReference<FollowerListPopup> popup;

/**
 * コンストラクタ
 */
	public FollowerListGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
/**
 * セルのサイズを算出する
 * @return セルのサイズ
 */
	@Override
	public FloatSize getCellSize(int aIndex)
	{
		int height = getResources().getDimensionPixelSize(R.dimen.dp44);
		
		// Every row gets the same height whatever aIndex is; the width is the grid's cellSize
		// width truncated to an int.
		return new FloatSize( (int)cellSize.width, height);
	}

/**
 * ポップアップを取り出す
 * @return ポップアップ
 */
	public FollowerListPopup asScrollView()
	{
		return popup.get();
	}

	public void setPopup(FollowerListPopup aPopup)
	{
		// Stored before initGrid because asScrollView() reads it to fetch the view base; initGrid
		// gets the same dp44 row height that getCellSize uses.
		popup = new WeakReference<FollowerListPopup>(aPopup);
		
		int height = getResources().getDimensionPixelSize(R.dimen.dp44);
		super.initGrid(asScrollView().getViewBase(), KKScrollView.ScrollOrientation.Vertical, height);
	}

	@Override
	public void setUpdating(boolean updating)
	{
		AppRoot aState = createShowAnimations();
		aState.thumbLoader.onFocusChanged(updating);
	}


/**
 * AppRootを取り出す
 * @return AppRoot
 */
	public AppRoot createShowAnimations()
	{
		return asScrollView().getAppContext();
	}

	@Override
	public void onVisibilityChanged(boolean isOpen)
	{
		KeyedItemList list = asScrollView().userList;
		int cellCount = list.size();

		ScrollPosition anchor;

		if (isOpen) {
			// リストを広げたとき
			
			if (list.pageIndex + cellCount >= list.pageCount) {
				// 末尾まで読み込み済み
				return;
			}
			ready = false;

			
			// The request is centred half a window past the current start: pageIndex 40 with 20
			// cells gives top 40 + 10 = 50. The check above returns early once pageIndex + cells
			// reaches pageCount.
			int top = list.pageIndex + cellCount/2;
			
			UserInfo apiUser = list.getItem(cellCount - 1);
			if (apiUser != null) {
				anchor = new ScrollPosition();
				anchor.label = apiUser.avatarUrl;
				anchor.edge = ScrollPosition.Edge.Bottom;
				
				asScrollView().getCallback().scrollTo(asScrollView(), top, KeyedItemList.defaultSize, anchor, false, true, null);

				return;
			}
		} else {
			// リストをたたんだとき
			ready = false;
			// Collapsing reloads from an earlier page only when the window does not start at page
			// 0; at page 0, control falls through to the reset at the end.
			if (list.pageIndex > 0) {
				// 先頭にリロードが必要
				UserInfo apiUser = list.getItem(0);
				if (apiUser != null) {
					// Half a window back, clamped at zero: pageIndex 5 with 20 cells gives 5 - 10
					// = -5, stored as 0.
					int bottom = list.pageIndex - cellCount/2;
					if (bottom < 0) {
						bottom = 0;	// 負にならないようにする
					}

					anchor = new ScrollPosition();
					anchor.label = apiUser.avatarUrl;
					anchor.edge = ScrollPosition.Edge.Top;
					
					asScrollView().getCallback().scrollTo(asScrollView(), bottom, KeyedItemList.defaultSize, anchor, false, true, null);
					return;
				}
				// With no first item, collapsing ends without any scroll request.
				return;
			}
		}

		// Reached when expanding with no last item, or when collapsing at pageIndex 0; it reloads
		// from page 0 with no anchor.
		asScrollView().getCallback().scrollTo(asScrollView(), 0, KeyedItemList.defaultSize, null, false, true, null);
	}

/**
 * アイテムに対応するセルのインデックスを返す
 * @param aIndex aModel 内でのインデックス
 * @return 対応するセルのインデックス
 */
	@Override
	public int getCellTypeAt(int aIndex)
	{
		// Linear scan of cells for the one showing the item's key; -1 means no cell holds it, and
		// -2 means aIndex has no item.
		int cx = -1;

		UserInfo user = asScrollView().userList.getItem(aIndex);
		if (user!=null)
		{
			for (int i = 0; i < cells.size(); i++) 
			{
				FollowerListGridCell fc = (FollowerListGridCell)cells.get(i).get();
				if (fc.userId.equals(user.avatarUrl)) {
					cx = i;
					break;
				}
			}
		}
		else
		{
			cx = -2;
		}
		return cx;
	}

/**
 * セルを生成する
 * @return 生成したセル
 */
	@Override
	public KKScrollCellView createCell()
	{
		return (KKScrollCellView)(getActivity().getLayoutInflater().inflate(R.layout.follower_list_grid_cell, null));
	}

/**
 * セルに対応するアイテムのインデックスを返す
 * @param aIndex セルのインデックス
 * @return アイテムのインデックス
 */
	@Override
	public int getNewCellIndex(int aIndex)
	{
		// Reverse of getCellTypeAt: maps a cell to its item's position by key, or -2 when aIndex
		// is outside the cell list.
		if (aIndex >= 0 && aIndex < cells.size())
		{
			FollowerListGridCell fc = (FollowerListGridCell)cells.get(aIndex).get();
			return asScrollView().userList.indexOfKey(fc.userId);
		}
		else
		{
			return -2;
		}
	}
	
	@Override
	public int getCellCount() {
		return asScrollView().userList.size();
	}
}
