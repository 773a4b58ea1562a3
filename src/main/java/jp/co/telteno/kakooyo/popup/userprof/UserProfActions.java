/*
 * Declares the controller operations that the profile grid and its cells call through
 * getController(): loading a window of canvases, requesting playback by canvas id, updating an
 * item, and opening profile, report, settings or help screens.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.UserInfo;

public interface UserProfActions
{
	void setView( UserProfView view, UserProfView.PageType type );

	/**
	 * The grid passes a start offset into the full list, a count of 50, and either a
	 * ScrollPosition or null.
	 */
	void loadPage( UserProfView view, int index, int count, String nick, ScrollPosition scroll_pos,
				   boolean animation, boolean first_visible, CallbackHolder callback );

	void requestPlay( CanvasView.CanvasMode mode, String canvas_id );

	void updateItem( CanvasInfo info );

	void updateState( UserInfo info, boolean follow );

	void sendMessage( String target, String message );

	void openProfile( String userid );

	void openReport( String userid );

	void openSettings( String userid );

	void openHelp( String userid );

	AppRoot getHost();

	void onShow();

	void onHide();

	void onRefresh();
}
