/*
 * Row view for the follow list: shows a user's name, icon and a follow button whose image reflects
 * followList. setScrollView wires the child views and tap handlers, setActive rebinds the row to
 * the item at its current index each time it is called, and recycle and reset release the icon.
 * Taps on the name open that user's profile, and taps on the button toggle the follow, both
 * through the popup.
 */
package jp.co.telteno.kakooyo.popup.followlist;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.view.KKGridCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;
import jp.co.telteno.kakooyo.view.TwIconScrollCellView;

public class FollowListGridCell
	extends KKGridCellView
{
	/**
	 * These are set in setScrollView, so that must run before setActive, reset or recycle.
	 */
	private WeakReference<TwIconScrollCellView> icon;
	private WeakReference<TextView> nameText;
	private WeakReference<ImageButton> followButton;
	
/**
 * コンストラクタ
 */
	public FollowListGridCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

/**
 * ポップアップを取り出す
 * @return ポップアップ
 */
	private FollowListPopup getPopup() 
	{
		return ((FollowListGrid)getGridView()).asScrollView();
	}
	private AppRoot getAppState()
	{
		return ((FollowListGrid)getGridView()).createShowAnimations();
	}
	
/**
 * 開放する
 */
	@Override
	public void recycle()
	{
		Utils.logMessage("FollowListGridCell", "destroy("+index+")");

		// The icon is reset before it is recycled, and the base recycle runs last.
		reset();
		
		icon.get().recycle();

		super.recycle();
	}

/**
 * スクロールビューを設定する
 */
	@Override
	public void setScrollView(KKScrollView aScrollView)
	{
		super.setScrollView(aScrollView);

		LinearLayout namePane = (LinearLayout)findViewById(R.id.tw_name_pane);
		namePane.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// index is read when tapped, so the handler acts on the item the cell shows at
				// that moment; with no item there is no action.
				UserInfo user = getPopup().userList.getItem(index);
				if (user!=null) {
					getPopup().openProfile(user.avatarUrl);
				}
			}
		});
		
		TwIconScrollCellView cellCtrl = (TwIconScrollCellView) findViewById(R.id.tw_icon);
		icon = new WeakReference<TwIconScrollCellView>(cellCtrl);

		Resources res = getResources();
		// The icon is bound at dp36 size with the tw_icon_round corner value.
		cellCtrl.bind(getPopup().getViewBase(),
				res.getDimensionPixelSize(R.dimen.dp36),
				res.getDimensionPixelSize(R.dimen.tw_icon_round));

		
		TextView txt = (TextView) findViewById(R.id.tw_name_text);
		nameText = new WeakReference<TextView>(txt);
		
		ImageButton btn = (ImageButton) findViewById(R.id.follow_btn);
		followButton = new WeakReference<ImageButton>(btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserInfo user = getPopup().userList.getItem(index);
				if (user!=null) {
					// fillMenu passes the user to the callback's toggleFollow.
					getPopup().fillMenu(user);
				}
			}
		});
	}

/**
 * ボタンのステートを設定する
 * @param isActive アクティブ状態かどうか
 */
	@Override
	public void setActive(boolean isActive)
	{
		// No item at index leaves the row's previous text, icon and button as they were.
		UserInfo userInfo = getPopup().userList.getItem(index);
		if (userInfo!=null)
		{
			nameText.get().setText(userInfo.userId);

			icon.get().iconUrl = userInfo.userName; 	// userNameにアイコンのURLが入っている
			icon.get().setActive(isActive);

			// フォローの表示・非表示を決める
			AccountInfo account = getAppState().accountManager;
			// The button image shows follow state only when logged in and the row is not the
			// account's own. It is chosen by whether followList holds the user's key.
			if (account.isLoggedIn() && !account.matchesId(userInfo.avatarUrl))
			{
				// ログインしてかつ自分でない場合にはフォローの表示
				followButton.get().setVisibility( View.VISIBLE );
				if (getAppState().followList.containsKey(userInfo.avatarUrl)) {
					// フォロー済みアイコン
					followButton.get().setImageResource(R.mipmap.ic_follower);
				}
				else {
					// 未フォローアイコン
					followButton.get().setImageResource(R.mipmap.ic_follow);
				}
			}
			else
			{
				// GONE removes the button from the layout, so it takes no space.
				followButton.get().setVisibility( View.GONE );
			}
		}
	}

/**
 * アイコンをリセットする
 */
	@Override
	public void reset()
	{
		icon.get().reset();
	}
}
