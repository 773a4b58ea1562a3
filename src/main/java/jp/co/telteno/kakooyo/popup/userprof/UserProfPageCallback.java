/*
 * Lists notifications for a profile popup: show and hide phases, start and end, view switching,
 * follow state, playback requests, page loads, report state, item updates, popup show and hide,
 * and requests to open profile, report, settings or help screens.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.view.ReportProblemView;

public interface UserProfPageCallback
{
	/**
	 * 表示開始することを通知します。
	 */
	void onShowStart();

	/**
	 * 表示終了することを通知します。
	 */
	void onShowEnd();

	/**
	 * 非表示開始することを通知します。
	 */
	void onHideStart();

	void onStart();

	void onEnd();

	/**
	 * ビューを切り替えることを通知します。
	 */
	void setView( UserProfView view, UserProfView.PageType page_type );

	void updateState( UserInfo user, boolean follow );

	/**
	 * 再生リクエストが投げられたことを通知します。
	 *
	 * @param mode     再生種別
	 * @param canvasId 再生対象となるキャンバス
	 */
	void requestPlay( CanvasView.CanvasMode mode, String canvasId );

	/**
	 * Takes the same parameters in the same order as UserProfActions.loadPage, with page in place
	 * of index and animate in place of animation.
	 */
	void loadPage( UserProfView view, int page, int count, String nick, ScrollPosition scroll_pos,
				   boolean animate, boolean first_visible, CallbackHolder callback );

	void setLoadListener( PropertyBag pb );

	void setReportState( ReportProblemView target, boolean changed );

	void updateItem( CanvasInfo item );

	void showPopup( UserProfPopup info );

	void hidePopup( UserProfPopup info );

	void openProfile( String userid );

	void openReport( String userid );

	void openSettings( String userid );

	void openHelp( String userid );
}
