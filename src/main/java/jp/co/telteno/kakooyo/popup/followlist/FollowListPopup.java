/*
 * Builds the popup's views in init and keeps them in weak references; init must run before any
 * other call, since every method reads a reference it sets. Becoming clickable refreshes the grid,
 * each focus change reruns onResume, and destroy clears the list and then the grid.
 */
package jp.co.telteno.kakooyo.popup.followlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.KeyedItemList;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;

/**
 * Popup of followed users. userList is filled once from followList during init, and user
 * actions go to the callback.
 */
public class FollowListPopup
	extends PopupBase
{
	/**
	 * Weak, so this popup does not keep its callback reachable.
	 */
	private WeakReference<FollowListCallback> callback;
	private WeakReference<FollowListGrid> grid;
	public KeyedItemList userList = new KeyedItemList();

	private WeakReference<ImageButton> closeButton;
	
	private WeakReference<TextView> descText;
	
	public FollowListPopup(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public void onBackKey() {
		getCallback().close();
	}
	
	private FollowListCallback getCallback()
	{
		return callback.get();
	}
	
	public void openProfile(String userId)
	{
		getCallback().openProfileFromFollowList(userId);
	}
	
/**
 * 初期化する
 * @param aViewBase
 * @param aCallback
 */
	public void init(ViewBase aViewBase, FollowListCallback aCallback)
	{
		super.attach(aViewBase);

		popupType = PopupCtrl.PopupType.FollowList;
		callback = new WeakReference<FollowListCallback>(aCallback);

		ImageButton btn = (ImageButton) findViewById(R.id.close_btn);
		closeButton = new WeakReference<ImageButton>(btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getCallback().close();
			}
		});
		
		TextView txt = (TextView) findViewById(R.id.follow_desc_text);
		descText = new WeakReference<TextView>(txt);

		FollowListGrid g = (FollowListGrid)findViewById(R.id.grid);
		grid = new WeakReference<FollowListGrid>(g);
		// The grid is given the popup before userList is filled.
		g.setPopup(this);

		KeyedItemList followList = getAppContext().followList;
		// Each entry is a new UserInfo filled by copyFrom, so userList holds its own objects
		// rather than followList's; later changes to followList are not applied to userList here.
		for (int i = 0; i < followList.size(); i++) {
			UserInfo user = new UserInfo();
			user.copyFrom(followList.getItem(i));
			
			userList.addIfAbsent(user);
		}
	}

	public void fillMenu(UserInfo aUserInfo)
	{
		getCallback().toggleFollow(aUserInfo);
	}
	

/**
 * フォーカスが変った直後に呼ばれる
 * @param hasFocus アクティブになったときには true
 */
	@Override
	public void onFocusChanged(boolean hasFocus)
	{
		super.onFocusChanged(hasFocus);
		
		onResume();
	}


/**
 * コラムの有効/無効を切り替える
 * @param isClickable
 */
	@Override
	public void setPaneClickable(boolean isClickable)
	{
		super.setPaneClickable(isClickable);

		if (isClickable) {
			// Unlike the follower popup, no page is requested here; the grid is only told to
			// refresh.
			grid.get().refresh();
		}
	}
	

/**
 * 入力可能になったら呼ばれる
 */
	@Override
	public void onResume()
	{
		// Cells are deactivated on every resume, before the description is set.
		grid.get().setCellsActive(false);

		// The description is chosen from followList's current size, not from userList.
		if (getAppContext().followList.size() == 0) {
			// ユーザが見つからなかった場合
			descText.get().setText(R.string.label_follow_no_user_desc);
		}
		else {
			descText.get().setText(R.string.label_follow_desc);
		}
	}
	
/**
 * メモリを開放する
 */
	@Override
	public void destroy()
	{
		Utils.logMessage("FollowListPopup", "destroy");

		userList.clear();
		// The list is emptied before the grid is destroyed, and the base popup is destroyed last.
		grid.get().destroy();

		super.destroy();
	}
}
