/*
 * Vertical grid of fixed-height rows over the follow list popup's userList, reaching the list and
 * AppRoot through the popup that setPopup supplies.
 */
package jp.co.telteno.kakooyo.popup.followlist;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class FollowListGrid
	extends KKGridView
{
	/**
	 * Weak, so the grid does not keep the popup reachable; setPopup must run before any other
	 * call.
	 */
	private WeakReference<FollowListPopup> popup;

/**
 * コンストラクタ
 */
	public FollowListGrid(Context context, AttributeSet attrs) {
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
		
		// Each row has the same dp44 height regardless of aIndex; the width is cellSize.width
		// truncated to an int.
		return new FloatSize((int)cellSize.width, height);
	}

/**
 * ポップアップを取り出す
 * @return ポップアップ
 */
	public FollowListPopup asScrollView()
	{
		return popup.get();
	}

	public void setPopup(FollowListPopup aPopup)
	{
		popup = new WeakReference<FollowListPopup>(aPopup);

		// The popup is stored first because asScrollView() reads it; unlike the follower grid, 0
		// is passed as the last initGrid argument.
		super.initGrid(asScrollView().getViewBase(), KKScrollView.ScrollOrientation.Vertical, 0);
	}

	@Override
	public void setUpdating(boolean updating)
	{
		AppRoot aState = createShowAnimations();
		// Passes the updating flag on to the app's thumbnail loader.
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

/**
 * セルを生成する
 * @return 生成したセル
 */
	@Override
	public KKScrollCellView createCell()
	{
		return (KKScrollCellView)(getActivity().getLayoutInflater().inflate(R.layout.follow_list_grid_cell, null));
	}
	
	@Override
	public int getCellCount() {
		return asScrollView().userList.size();
	}
}
