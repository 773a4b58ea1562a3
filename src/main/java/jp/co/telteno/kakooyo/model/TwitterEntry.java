/*
 * Holds one posted entry with its ids, author fields, image URL, body, creation date and enable
 * flag. fromJson fills every field from snake_case JSON keys such as entry_id and parent_entry_id.
 */
package jp.co.telteno.kakooyo.model;

import java.util.Date;

import jp.co.telteno.kakooyo.lib.Utils;

/**
 * Twitterエントリー
 */
public class TwitterEntry {

    /** エントリーID */
    public String entryId;

    /** ツイッターID */
    public String twId;

    /** ツイッター名 */
    public String twName;

    /** イメージURL */
    public String imageUrl;

    /** 作成日時 */
    public Date createdAt;

    /** 本文 */
    public String body;

    /** 親エントリーID */
    public String parentEntryId;

    /** 有効 */
    public int enable;

    /**
     * JSON情報からTwitterエントリーへを反映します。
     * @param json - JSON情報
     */
    public void fromJson(JsonStore json) {
        this.entryId = json.getString("entry_id");
        this.twId = json.getString("tw_id");
        this.twName = json.getString("tw_name");
        this.imageUrl = json.getString("image_url");
        // created_at is parsed with the same date pattern that CanvasInfo uses for its timestamps.
        this.createdAt = Utils.parseDate(json.getString("created_at"), "EEE, dd MMM yyyy HH:mm:ss Z");
        this.body = json.getString("body");
        this.parentEntryId = json.getString("parent_entry_id");
        this.enable = json.getInt("enable");
    }

}
