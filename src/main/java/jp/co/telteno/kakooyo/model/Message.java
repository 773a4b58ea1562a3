/*
 * Holds one chat message and fills it either from a JsonStore or from another Message, field by
 * field.
 */
package jp.co.telteno.kakooyo.model;

/**
 * メッセージ
 */
public class Message {

    /** ハンドル名 */
    public String handle;

    /** 本文 */
    public String body;

    /** アイコンURL */
    public String icon;

    /** 順番 */
    public int number;

    /** システム発行フラグ */
    public int systemFlag;

    /** uuid */
    public String uuid;

    /**
     * 他のメッセージを反映します。
     * @param other -コピー元メッセージ情報
     */
    public void copyFrom(Message other) {
        // other must not be null; all six fields are copied, with String references shared.
        this.handle = other.handle;
        this.body = other.body;
        this.icon = other.icon;
        this.number = other.number;
        this.systemFlag = other.systemFlag;
        this.uuid = other.uuid;
    }

    /**
     * JSON情報メッセージに反映します。
     * @param json - JSON情報
     */
    public void fromJson(JsonStore json) {
        // The key no maps to number and system maps to systemFlag; every other key matches its
        // field name.
        this.handle = json.getString("handle");
        this.body = json.getString("body");
        this.icon = json.getString("icon");
        this.number = json.getInt("no");
        this.systemFlag = json.getInt("system");
        this.uuid = json.getString("uuid");
    }

}
