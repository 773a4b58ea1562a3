/*
 * Displays one player row: a clickable name area, an icon, a follow button and a button for
 * further actions. bind must run after inflation, because it finds the child views by id, keeps
 * weak references to them and wires clicks that go through the owning table to the popup. The name
 * area opens the player, the follow button sends a follow request and the extra button sends a
 * report. refreshState later sets the name text and the icon's active state. It also shows or
 * hides both buttons from the login state and follow list held by the view base's manager.
 */
package jp.co.telteno.kakooyo.popup.onlinecanvasinfo;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.view.TwIconScrollCellView;

public class OnlineCanvasInfoPlayerTableCell extends LinearLayout {

	private WeakReference<OnlineCanvasInfoPlayerTable> tableRef ;

	private WeakReference<LinearLayout> nameLayoutRef ;
	private WeakReference<TwIconScrollCellView> iconViewRef ;
	private WeakReference<TextView> nameTextRef ;
	private WeakReference<ImageButton> followButtonRef ;
	private WeakReference<ImageButton> extraButtonRef ;

	/**
	 * Read by the click handlers when they fire, so changing these fields changes what the next
	 * click sends.
	 */
	public String twId ;
	public String displayName ;
	public String iconUrl ;

	public OnlineCanvasInfoPlayerTableCell(Context context, AttributeSet attrs) {
		super(context, attrs) ;
	}

	private OnlineCanvasInfoPlayerTable getTable () {
		return tableRef.get() ;
	}

	private OnlineCanvasInfoPopup getPopup () {
		return getTable().getPopup() ;
	}


	/**
	 * Recycles only the icon view; the table's clearCells calls this for each row before dropping
	 * its references.
	 */
	public void destroy () {
		Utils.logMessage("PlayerTableCell", "destroy") ;
		iconViewRef.get().recycle() ;
	}

	/**
	 * The table must already have had setup called, since the icon binding below asks it for the
	 * view base.
	 */
	public void bind (OnlineCanvasInfoPlayerTable table,
					  String twId, String displayName, String iconUrl) {
		tableRef = new WeakReference<>(table) ;

		this.twId = twId ;
		this.displayName = displayName ;
		this.iconUrl = iconUrl ;

		// レイアウト用にlayoutを準備.
		LinearLayout nameLayout = (LinearLayout)findViewById(R.id.tw_name_pane) ;
		nameLayoutRef = new WeakReference<>(nameLayout) ;

		nameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getPopup().openPlayer(OnlineCanvasInfoPlayerTableCell.this.twId) ;
			}
		}) ;

		// アイコンを設定.
		TwIconScrollCellView iconView = (TwIconScrollCellView)findViewById(R.id.tw_icon) ;
		iconViewRef = new WeakReference<>(iconView) ;

		Resources re = getResources() ;
		int iconSize = re.getDimensionPixelSize(R.dimen.dp36) ;
		int iconRound = re.getDimensionPixelSize(R.dimen.tw_icon_round) ;
		// Icon size and corner rounding come from dimension resources, converted to pixels for
		// this device.
		iconView.bind(getTable().getViewBase(), iconSize, iconRound) ;
		// 画像をセット.
		iconView.iconUrl = iconUrl ;

		// @idの場所.
		TextView nameText = (TextView)findViewById(R.id.tw_name_text) ;
		nameTextRef = new WeakReference<>(nameText) ;

		// フォローボタン.
		ImageButton followButton = (ImageButton)findViewById(R.id.follow_btn) ;
		followButtonRef = new WeakReference<>(followButton) ;

		followButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				OnlineCanvasInfoPopup popup = getPopup() ;
				// フォロー・解除を依頼.
				popup.followUser(getFollowInfo()) ;
			}
		}) ;

		// その他の機能ボタン.
		ImageButton extraButton = (ImageButton)findViewById(R.id.extra_btn) ;
		extraButtonRef = new WeakReference<>(extraButton) ;

		extraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getPopup().reportUser(OnlineCanvasInfoPlayerTableCell.this.twId,
						OnlineCanvasInfoPlayerTableCell.this.displayName) ;
			}
		}) ;
	}

	/**
	 * force is passed straight to the icon view's setActive; the popup passes true when its pane
	 * becomes clickable and false on resume.
	 */
	public void refreshState (boolean force) {
		nameTextRef.get().setText(displayName) ;
		iconViewRef.get().setActive(force) ;

		AccountInfo accountInfo =
			getTable().getViewBase().getBaseManager().accountManager ;
		// The follow button appears only for a logged-in viewer on another player's row. It shows
		// the follower image when twId is a key in followList, and the plain follow image
		// otherwise.
		if (accountInfo.isLoggedIn() && ! accountInfo.matchesId(twId)) {
			followButtonRef.get().setVisibility(View.VISIBLE) ;
			if (getTable().getViewBase().getBaseManager().followList.containsKey(twId)) {
				followButtonRef.get().setImageResource(R.mipmap.ic_follower) ;
			}
			else {
				followButtonRef.get().setImageResource(R.mipmap.ic_follow) ;
			}
		}
		else {
			followButtonRef.get().setVisibility(View.GONE) ;
		}

		// Unlike the follow button, this ignores isLoggedIn and hides the extra button only on the
		// row whose id matches the account.
		if (! accountInfo.matchesId(twId)) {
			// 自分のtw_idじゃないなら、その他ボタンを有効化.
			extraButtonRef.get().setVisibility(View.VISIBLE) ;
		}
		else {
			extraButtonRef.get().setVisibility(View.GONE) ;
		}

	}

	/**
	 * Builds a new UserInfo from the row's three stored strings on every follow click.
	 */
	public UserInfo getFollowInfo () {
		UserInfo info = new UserInfo() ;
		info.avatarUrl = twId ;
		info.userId = displayName ;
		info.userName = iconUrl ;
		return info ;
	}
}
