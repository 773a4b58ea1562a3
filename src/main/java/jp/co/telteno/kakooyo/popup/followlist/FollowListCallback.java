/*
 * Actions the follow list popup hands to its owner: close, toggle follow, open profile.
 */
package jp.co.telteno.kakooyo.popup.followlist;

import jp.co.telteno.kakooyo.model.UserInfo;

public interface FollowListCallback
{
	public void		close();
		
	public void		toggleFollow(UserInfo aUserInfo);
	public void		openProfileFromFollowList(String aUserId);
}
