/*
 * Contract the follower list popup calls into: it closes the list, requests a page of users around
 * an optional anchor, toggles a follow and opens a profile by key.
 */
package jp.co.telteno.kakooyo.popup.followerlist;

import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.UserInfo;

public interface FollowerListCallback
{
	public void		closeFollowerList();
		
	public void		scrollTo(FollowerListPopup aScrollView, int aPage, int aRequestSize,
						ScrollPosition aAnchor, boolean aDeactivate, boolean forced, CallbackHolder aCallbackHolder);
	public void		toggleFollowInFollowerList(UserInfo aUserInfo);
	public void		openProfileFromFollowerList(String aUserId);
}
