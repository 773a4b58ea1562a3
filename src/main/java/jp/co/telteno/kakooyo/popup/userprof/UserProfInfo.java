package jp.co.telteno.kakooyo.popup.userprof;

import java.io.Serializable;

/**
 * プロフィール情報です。
 */
public class UserProfInfo implements Serializable
{
	/**
	 * このユーザを表すＩＤです。
	 */
	public String userId;

	/**
	 * ユーザ名です。
	 */
	public String nickname;

	/**
	 * ランク値です。
	 */
	public int rank;
}
