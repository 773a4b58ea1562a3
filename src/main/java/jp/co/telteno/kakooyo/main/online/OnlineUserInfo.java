/*
 * Serializable holder for a public count and name.
 */
package jp.co.telteno.kakooyo.main.online;

import java.io.Serializable;

public class OnlineUserInfo implements Serializable {
	public int count;
	public String name;
}
