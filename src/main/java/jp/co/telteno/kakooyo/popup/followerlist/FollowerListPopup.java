/*
 * Popup that holds the paged follower list (userList), its grid and a close button, and passes
 * close, scroll, follow and profile actions to a weakly held callback. init must run first: it
 * attaches the view base, wires the close button and hands the popup to the grid. Focus changes
 * refresh cell state and the description, becoming clickable requests the first page, and destroy
 * clears the list and the grid.
 */
package jp.co.telteno.kakooyo.popup.followerlist;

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

public class FollowerListPopup
	extends PopupBase
{
	private WeakReference<FollowerListCallback> callback;
	public WeakReference<FollowerListGrid> grid;
	/**
	 * Shared with the grid and its cells, which read items and paging state from it; in this class
	 * only destroy clears it.
	 */
	public KeyedItemList userList = new KeyedItemList();

	private WeakReference<ImageButton> closeButton;
	
	private WeakReference<TextView> descText;
	
	public FollowerListPopup(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public void onBackKey() {
		getCallback().closeFollowerList();
	}
	
	public FollowerListCallback getCallback()
	{
		return callback.get();
	}
	
	public void openProfile(String userId)
	{
		getCallback().openProfileFromFollowerList(userId);
	}
	
/**
 * 初期化する
 * @param aViewBase
 * @param aCallback
 */
	public void init(ViewBase aViewBase, FollowerListCallback aCallback)
	{
		super.attach(aViewBase);

		popupType = PopupCtrl.PopupType.FollowerList;
		// Held weakly, so the popup does not keep its callback reachable.
		callback = new WeakReference<FollowerListCallback>(aCallback);

		ImageButton btn = (ImageButton) findViewById(R.id.close_btn);
		closeButton = new WeakReference<ImageButton>(btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getCallback().closeFollowerList();
			}
		});
		
		TextView txt = (TextView) findViewById(R.id.follow_desc_text);
		descText = new WeakReference<TextView>(txt);

		FollowerListGrid g = (FollowerListGrid)findViewById(R.id.grid);
		grid = new WeakReference<FollowerListGrid>(g);
		// Done last, after attach, since the grid takes this popup's view base in initGrid.
		g.setPopup(this);
	}

	public void fillMenu(UserInfo aUserInfo)
	{
		getCallback().toggleFollowInFollowerList(aUserInfo);
	}
	

/**
 * フォーカスが変った直後に呼ばれる
 * @param hasFocus アクティブになったときには true
 */
	@Override
	public void onFocusChanged(boolean hasFocus)
	{
		super.onFocusChanged(hasFocus);
		
		// Every focus change, gained or lost, reruns onResume.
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
			// Asks for page 0 at the default size with no anchor and forced false; turning
			// clickable off only updates the base state.
			getCallback().scrollTo(this, 0, KeyedItemList.defaultSize, null, false, false, null);
		}
	}
	

/**
 * 入力可能になったら呼ばれる
 */
	@Override
	public void onResume()
	{
		if (!userList.isEmpty())
		{
			grid.get().setCellsActive(false);

			if (userList.size() == 0) {
				// ユーザが見つからなかった場合
				descText.get().setText(R.string.label_follower_no_user_desc);
			}
			else {
				descText.get().setText(R.string.label_follower_desc);
			}
		}
		else
		{
			grid.get().setCellsActive(false);
			// With an empty list, the description is cleared.
			descText.get().setText(null);
		}
	}
	
/**
 * メモリを開放する
 */
	@Override
	public void destroy()
	{
		Utils.logMessage("FollowerListPopup", "destroy");

		userList.clear();
		grid.get().destroy();

		super.destroy();
	}
}
