/*
 * Holds a user's id, name and avatar URL. copyFrom copies all three references from another
 * instance, which must not be null.
 */
package jp.co.telteno.kakooyo.model;

/**
 * ユーザ情報
 */
public class UserInfo {

    /** ユーザID */
    public String userId;

    /** ユーザ名 */
    public String userName;

    /** アバターURL */
    public String avatarUrl;

    /**
     * 他のユーザ情報を反映します。
     * @param other - コピー元ユーザ情報
     */
    public void copyFrom(UserInfo other) {
        this.userId = other.userId;
        this.userName = other.userName;
        this.avatarUrl = other.avatarUrl;
    }
}
