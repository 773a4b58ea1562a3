/*
 * Serializable payload holding the profile user name and page index.
 */
package jp.co.telteno.kakooyo.main.extra.mypage;

import java.io.Serializable;

public class MyPageState implements Serializable {
    public String userName;
    public int pageIndex;
}
