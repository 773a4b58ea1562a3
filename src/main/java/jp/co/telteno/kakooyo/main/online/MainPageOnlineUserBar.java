/*
 * Shows either a login prompt or the logged-in account name at the top of the online page, and
 * opens popups when its parts are tapped. setPage must run once before refresh or any tap. It
 * stores the page, finds the child views by id, holds them through weak references and attaches
 * the click listeners. Each listener reaches the main view through the page and does nothing while
 * that view reports pending work. refresh reads the login state from the account manager, shows
 * one of the two bars and fills in the display name.
 */
package jp.co.telteno.kakooyo.main.online;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.popup.LoginCallback;
import jp.co.telteno.kakooyo.popup.PopupArgs;
import jp.co.telteno.kakooyo.popup.noticelist.NoticeListListener;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPageCallback;
import jp.co.telteno.kakooyo.view.NoticeIconView;

/*******************************************************************************
 * オンラインタブの上部で、ログイン・アカウント表示などを担当。
 ******************************************************************************/
public class MainPageOnlineUserBar extends LinearLayout {

	
	/**
	 * Finds no children here; every lookup and listener setup happens in setPage.
	 */
	public MainPageOnlineUserBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	
	
	// FIELDS

	
	public WeakReference<MainPageOnline> pageRef;
	private WeakReference<LinearLayout> loginBarRef; //ログインしていない場合のログイン＋登録ボタン
	private WeakReference<LinearLayout> twBarRef; //TWアカウント名＆名前
	public WeakReference<NoticeIconView> noticeIconRef; //通知アイコン
	private WeakReference<LinearLayout> twNamePaneRef; //TWアカウント名＆名前の枠
	private WeakReference<TextView> twNameRef;

	
	
	// METHODS

	public MainPageOnline getPage() { return this.pageRef.get(); }
		
	/**
	 * Expects children with the ids login_bar, tw_bar, notice_btn, tw_name_pane and tw_name; if
	 * one is absent, findViewById returns null and the call on it throws.
	 */
	public void setPage(MainPageOnline page) {
		this.pageRef = new WeakReference<MainPageOnline>(page);
			
		// ログインボタン
		LinearLayout loginBar = (LinearLayout)this.findViewById(R.id.login_bar);
		this.loginBarRef = new WeakReference<LinearLayout>(loginBar);
		loginBar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				// Ignores the tap while the main view has pending work; the other two listeners
				// use the same guard.
				if (MainPageOnlineUserBar.this.getMainView().hasPendingWork()) return;
				MainPageOnlineUserBar.this.getMainView().getPopupManager().showTwLogin(
					(LoginCallback)MainPageOnlineUserBar.this.getMainView(), (CallbackHolder)null, (CallbackHolder)null);
		}});
		
		// ログイン済みバー
		LinearLayout twBar = (LinearLayout)this.findViewById(R.id.tw_bar);
		this.twBarRef = new WeakReference<LinearLayout>(twBar);
		
		// お知らせボタン
		NoticeIconView icon = (NoticeIconView)this.findViewById(R.id.notice_btn);
		this.noticeIconRef = new WeakReference<NoticeIconView>(icon);
		// Lets the icon look up its own child views before its marker is hidden below.
		icon.findViews();
		icon.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if (MainPageOnlineUserBar.this.getMainView().hasPendingWork()) return;
			MainPageOnlineUserBar.this.getMainView().getPopupManager().showNoticeList((NoticeListListener)MainPageOnlineUserBar.this.getMainView());
			// Queues the read marking through the page after the notice list popup is requested.
			MainPageOnlineUserBar.this.getPage().enqueueReadNotice();
		}});
		icon.setMarkerVisible(false);
			
		// ログインアカウント名ボタン
		LinearLayout twNamePane = (LinearLayout)this.findViewById(R.id.tw_name_pane);
		this.twNamePaneRef = new WeakReference<LinearLayout>(twNamePane);
		twNamePane.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if (MainPageOnlineUserBar.this.getMainView().hasPendingWork()) return;
			// Opens the profile of the stored twitterId only when logged in; otherwise the tap has
			// no effect.
			if (MainPageOnlineUserBar.this.getAppSession().accountManager.isLoggedIn()) {
				MainPageOnlineUserBar.this.getMainView().getPopupManager().showUserProf(
					(UserProfPageCallback)MainPageOnlineUserBar.this.getMainView(), MainPageOnlineUserBar.this.getAppSession().accountManager.twitterId, (PopupArgs)null);
			}
		}});
			
		// ログインアカウント名
		TextView twName = (TextView)this.findViewById(R.id.tw_name);
		this.twNameRef = new WeakReference<TextView>(twName);
	}

	/**
	 * Both accessors go through the page weak reference, so they throw if setPage was never called
	 * or the page has been collected.
	 */
	public MainView getMainView() { return this.getPage().getMainView(); }
	public AppRoot getAppSession() { return this.getMainView().getBaseManager(); }

	
	/** ログイン状況から表示を切り替え */
	public void refresh() {
		AccountInfo acct = this.getAppSession().accountManager;
			
		// After this branch exactly one bar is visible; GONE also removes the hidden bar from the
		// layout.
		if (!acct.isLoggedIn()) {
			// ログインしていない場合
			this.loginBarRef.get().setVisibility(View.VISIBLE);
			this.twBarRef.get().setVisibility(View.GONE);
				
		} else {
			// ログインしている場合
			this.loginBarRef.get().setVisibility(View.GONE);
			this.twBarRef.get().setVisibility(View.VISIBLE);
			
			// The name is set only when logged in; on logout the old text stays, hidden with its
			// bar.
			this.twNameRef.get().setText(acct.getDisplayName());
		}
	}
	
	
}
