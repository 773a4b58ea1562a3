/*
 * Fills a message's fields from a JSON object: canvas and sender ids, sender icon URL, body,
 * number and creation time.
 */
package jp.co.telteno.kakooyo.model;

import java.util.Date;

import jp.co.telteno.kakooyo.lib.Utils;

//
// メッセージ
//

public class Message2 {

    public String body;
    public String canvasId;
    public String senderId;
    public String senderIconUrl;
    public Date createdAt;
    public int msgNo;

    public void fromJson(JsonStore json) {
        canvasId = Utils.normalizeString(json.getString("canvas_id"), 1);
        createdAt = Utils.parseDate(json.getString("created_at"), "EEE, dd MMM yyyy HH:mm:ss Z");
        body = json.getString("body");
        msgNo = json.getInt("msg_no");

        // The input must include a from_account object; getObject returns null without it and the
        // next line dereferences the result.
        JsonStore sender = json.getObject("from_account");
        senderId = Utils.normalizeString(sender.getString("twitter_id"), 1);
        senderIconUrl = Utils.normalizeString(sender.getString("twitter_profile_image_url"), 1);
    }
}
