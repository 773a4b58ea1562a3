/*
 * Models one drawing canvas as the server reports it: identity, players, watchers, time window,
 * counters, owner flags, tags and pixel sizes. fromJson and toJson map the object to and from a
 * JsonStore with matching keys. saveToFile and loadFromFile persist that JSON text, so a saved
 * file reloads through fromJson. Canvas sizes are never read from JSON; fromJson takes them from
 * the CanvasType constant that typeId indexes. copyFrom rebuilds both lists with new elements but
 * shares the Date objects.
 */
package jp.co.telteno.kakooyo.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.Utils;

import org.json.JSONArray;

/**
 * カンバス情報
 */
public class CanvasInfo {

    /**
     * カンバスタイプ
     */
    public enum CanvasType {
        /**
         * Each constant carries a canvas size, a double-density size and a label resource. A
         * stored typeId is an ordinal, so the declaration order fixes its meaning; for example,
         * typeId 2 is Landscape with 1024x724 and 800x565.
         */
        Portrait(new FloatSize(724.0f, 1024.0f), new FloatSize(565.0f, 800.0f), R.string.label_canvas_type_port), //縦向き
        PortraitDoubleDensity(new FloatSize(724.0f, 1024.0f), new FloatSize(1130.0f, 1600.0f), R.string.label_canvas_type_port_dd), //縦向き・倍密度
        Landscape(new FloatSize(1024.0f, 724.0f), new FloatSize(800.0f, 565.0f), R.string.label_canvas_type_land), //横向き
        LandscapeDoubleDensity(new FloatSize(1024.0f, 724.0f), new FloatSize(1600.0f, 1130.0f), R.string.label_canvas_type_land_dd), //横向き・倍密度
        Square(new FloatSize(500.0f, 500.0f), new FloatSize(500.0f, 500.0f), R.string.label_canvas_type_square), //正方形
        TwitterHeader(new FloatSize(1500.0f, 500.0f), new FloatSize(1500.0f, 500.0f), R.string.label_canvas_type_twitter_header), //Twitterヘッダー
        LineStamp(new FloatSize(370.0f, 320.0f), new FloatSize(370.0f, 320.0f), R.string.label_canvas_type_line_stamp), //LINEスタンプ
        /**
         * Max has zero sizes and label id 0 but is still ordinal 7, so a typeId of 7 produces
         * zero-sized canvas fields.
         */
        Max(new FloatSize(), new FloatSize(), 0)
        ;

        public FloatSize canvasSize;

        public FloatSize canvasSizeDoubleDensity;

        public int labelResId;

        /**
         * コンストラクタ
         * @param canvasSize - カンバスサイズ
         * @param canvasSizeDd - カンバスサイズ（倍密度）
         * @param labelResId - 表示文字列ID
         */
        CanvasType(FloatSize canvasSize, FloatSize canvasSizeDd, int labelResId) {
            // These FloatSize objects belong to the constant and are shared by every user of it;
            // CanvasInfo keeps its own FloatSize objects and writes into them with set.
            this.canvasSize = canvasSize;
            this.canvasSizeDoubleDensity = canvasSizeDd;
            this.labelResId = labelResId;
        }

    }

    /** カンバスID */
    public String id;

    /** 接続先サーバ */
    public String wsServer;

    /** ON/OFF状態 */
    public int online;

    /** タイトル */
    public String title;

    /** 同時書き込み最大人数 */
    public int maxPlayers;

    /** 同時観戦最大人数 */
    public int maxWatchers;

    /** 現在の書き込み人数 */
    public int currentPlayerNum;

    /** 現在の観戦人数 */
    public int currentWatcherNum;

    /** 累計の観戦人数 */
    public int totalWatcherNum;

    /** 作成日時 */
    public Date createdAt = new Date();

    /** 有効期限 */
    public Date finishedAt;

    /** サムネイルURL */
    public String thumbnailUrl;

    /** 書き込みストローク数 */
    public int strokeNum;

    /** サムネイルストローク数 */
    public int thumbStrokeNum;

    /** 累計ハート数（いいね数） */
    public int totalHeartNum;

    /** カンバスサイズ */
    public FloatSize canvasSize = new FloatSize(CanvasType.Portrait.canvasSize);

    /** カンバスサイズ（倍密度） */
    public FloatSize canvasSizeDoubleDensity = new FloatSize(CanvasType.Portrait.canvasSizeDoubleDensity);

    /** 有効 */
    public int enable;

    /** カンバスタイプのインデックス */
    public int typeId;

    /** 有効期限(分単位) */
    public int timeLimit = 120;

    /** オンラインカンバス種別 */
    public int onlineCanvasType;

    /** 相互フォローカンバス */
    public int mutualFollowCanvas;

    /** カンバスオーナーの相互フォローカンバス設定 */
    public int mutualFollowCanvasOwner;

    /** カンバスオーナーへのブロックフラグ */
    public int blockToCanvasOwner;

    /** カンバスオーナーからのブロックフラグ */
    public int blockedFromCanvasOwner;

    /** 書き込みユーザリスト */
    public List<ItemInfo> players = new ArrayList<>();

    /** 参加タグ */
    public List<StringPair> tags = new ArrayList<>();

    /** TwitterアカウントID */
    public String twitterId;

    /** 参加アカウント名 */
    public String twitterName;

    /** 参加アカウントのスクリーン名 */
    public String twitterScreenName;

    /**
     * 有効期限まで残り何分かを取得します。
     * @return 残り時間（分）
     */
    public int getRemainingMinutes() {
        // Returns -1 when the current time is past finishedAt or before createdAt. Otherwise it
        // returns whole minutes left, truncated: 5,430,000 ms left is 5430 s, which gives 90. At
        // exactly finishedAt it returns 0.
        Date now = new Date();
        boolean notStarted = now.getTime() - createdAt.getTime() < 0;
        if (now.getTime() - finishedAt.getTime() > 0 || notStarted) {
            return -1;
        }

        return (int)((finishedAt.getTime() - now.getTime()) / 1000 / 60);
    }

    /**
     * Compares playerName with description, which fromJson fills from element 3 of each player
     * array, not with name. Returns the first match in list order, or null.
     */
    public ItemInfo findPlayer(String playerName) {
        for (int i = 0; i < players.size(); i++) {
            ItemInfo current = players.get(i);
            if (current.description.equals(playerName)) {
                return current;
            }
        }
        return null;
    }

    /**
     * 他のカンバス情報を反映します。
     * @param other - コピー元カンバス情報
     */
    public void copyFrom(CanvasInfo other) {
        this.id = other.id;
        this.wsServer = other.wsServer;
        this.online = other.online;
        this.title = other.title;
        this.maxPlayers = other.maxPlayers;
        this.maxWatchers = other.maxWatchers;
        this.currentPlayerNum = other.currentPlayerNum;
        this.currentWatcherNum = other.currentWatcherNum;
        this.totalWatcherNum = other.totalWatcherNum;
        // The Date objects are assigned by reference, so both instances share them.
        this.createdAt = other.createdAt;
        this.finishedAt = other.finishedAt;
        this.thumbnailUrl = other.thumbnailUrl;
        this.strokeNum = other.strokeNum;
        this.twitterId = other.twitterId;
        this.twitterName = other.twitterName;
        this.twitterScreenName = other.twitterScreenName;
        this.thumbStrokeNum = other.thumbStrokeNum;
        this.totalHeartNum = other.totalHeartNum;
        this.enable = other.enable;
        this.blockToCanvasOwner = other.blockToCanvasOwner;
        this.blockedFromCanvasOwner = other.blockedFromCanvasOwner;
        this.onlineCanvasType = other.onlineCanvasType;
        this.timeLimit = other.timeLimit;
        this.mutualFollowCanvas = other.mutualFollowCanvas;
        this.mutualFollowCanvasOwner = other.mutualFollowCanvasOwner;
        this.typeId = other.typeId;
        // Sizes are written into this instance's own FloatSize objects rather than reassigned, so
        // they never alias other's objects.
        this.canvasSize.set(other.canvasSize);
        this.canvasSizeDoubleDensity.set(other.canvasSizeDoubleDensity);

        // Both lists are cleared and refilled with new ItemInfo and StringPair objects filled by
        // copyFrom, so the two instances never share element objects.
        players.clear();
        for (int i = 0; i < other.players.size(); i++) {
            ItemInfo iteminfo = other.players.get(i);
            ItemInfo another = new ItemInfo();
            another.copyFrom(iteminfo);
            players.add(another);
        }

        tags.clear();
        for (int i = 0; i < other.tags.size(); i++) {
            StringPair pair = other.tags.get(i);
            StringPair another = new StringPair();
            another.copyFrom(pair);
            tags.add(another);
        }

    }

    /**
     * JSONからカンバス情報へ反映します。
     * @param json - JSON情報
     */
    public void fromJson(JsonStore json) {
        this.id = json.getString("id");
        this.wsServer = json.getString("ws_server");
        this.online = json.getInt("online");
        this.title = json.getString("title");
        this.maxPlayers = json.getInt("pmax");
        this.maxWatchers = json.getInt("wmax");
        this.currentPlayerNum = json.getInt("current_player_num");
        this.currentWatcherNum = json.getInt("current_watcher_num");
        this.totalWatcherNum = json.getInt("total_watcher_num");
        // The date pattern is the same one toJson formats with, so a saved created_at or
        // finished_at parses back in the same form.
        this.createdAt = Utils.parseDate(json.getString("created_at"), "EEE, dd MMM yyyy HH:mm:ss Z");
        this.finishedAt = Utils.parseDate(json.getString("finished_at"), "EEE, dd MMM yyyy HH:mm:ss Z");
        this.thumbnailUrl = json.getString("thumbnail_url");
        this.strokeNum = json.getInt("stroke_num");
        this.twitterId = json.getString("twitter_id");
        this.twitterName = json.getString("twitter_name");
        this.twitterScreenName = json.getString("twitter_screen_name");
        this.thumbStrokeNum = json.getInt("thumb_stroke_num");
        this.totalHeartNum = json.getInt("total_heart_num");
        this.enable = json.getInt("enable");
        this.typeId = json.getInt("type_id");
        this.blockToCanvasOwner = json.getInt("block_to_canvas_owner");
        this.blockedFromCanvasOwner = json.getInt("blocked_from_canvas_owner");
        // The key type holds onlineCanvasType, while the size table is chosen by type_id.
        this.onlineCanvasType = json.getInt("type");
        this.timeLimit = json.getInt("time_limit");
        // A time_limit of 0 becomes 120 minutes, the same default that a new instance starts with.
        if (this.timeLimit == 0)    timeLimit = 120;
        this.mutualFollowCanvas = json.getInt("mutual_follow_canvas");
        this.mutualFollowCanvasOwner = json.getInt("mutual_follow_canvas_owner");
        // typeId must be a CanvasType ordinal from 0 to 7, because values()[typeId] throws
        // otherwise; the chosen constant's sizes replace the current ones.
        CanvasType type = CanvasType.values()[typeId];
        canvasSize.set(type.canvasSize);
        canvasSizeDoubleDensity.set(type.canvasSizeDoubleDensity);
        //
        // プレイヤー
        //
        this.players.clear();
        // players is an object holding count and keys p1..pN, each an array of order, name,
        // iconName, description; count 2 reads p1 and p2. A short array leaves later fields at
        // their defaults, and an exception for one entry drops only that entry.
        JsonStore playerStore = json.getObject("players");
        if (playerStore != null) {
            int count = playerStore.getInt("count");
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    String tag = "p" + String.valueOf(i + 1);
                    try {
                        JSONArray array = playerStore.getArray(tag);
                        if (array != null) {
                            ItemInfo value = new ItemInfo();
                            int num = array.length();
                            if (num > 0) value.order = array.getInt(0);
                            if (num > 1) value.name = array.getString(1);
                            if (num > 2) value.iconName = array.getString(2);
                            if (num > 3) value.description = array.getString(3);
                            players.add(value);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        //
        // タグ
        //
        this.tags.clear();
        // Element 0 of each tag array goes to second and element 1 to first, the same order toJson
        // writes.
        JsonStore tagStore = json.getObject("tags");
        if (tagStore != null) {
            int count = tagStore.getInt("count");
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    String tag = "tag" + String.valueOf(i + 1);
                    try {
                        JSONArray array = tagStore.getArray(tag);
                        if (array != null) {
                            StringPair value = new StringPair();
                            int num = array.length();
                            if (num > 0) value.second = array.getString(0);
                            if (num > 1) value.first = array.getString(1);
                            tags.add(value);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * カンバス情報をJSONへ変換します。
     * @return JSON情報
     */
    public JsonStore toJson() {
        // Every scalar field is written under the key fromJson reads it from. Canvas sizes are
        // left out because fromJson rebuilds them from type_id.
        JsonStore json = new JsonStore();
        json.putString("id", id);
        json.putString("ws_server", wsServer);
        json.putInt("online", online);
        json.putString("title", title);
        json.putInt("pmax", maxPlayers);
        json.putInt("wmax", maxWatchers);
        json.putInt("current_player_num", currentPlayerNum);
        json.putInt("current_watcher_num", currentWatcherNum);
        json.putInt("total_watcher_num", totalWatcherNum);
        json.putString("created_at", Utils.formatDate(createdAt, "EEE, dd MMM yyyy HH:mm:ss Z"));
        json.putString("finished_at", Utils.formatDate(finishedAt, "EEE, dd MMM yyyy HH:mm:ss Z"));
        json.putString("thumbnail_url", thumbnailUrl);
        json.putInt("stroke_num", strokeNum);
        json.putString("twitter_id", twitterId);
        json.putString("twitter_name", twitterName);
        json.putString("twitter_screen_name", twitterScreenName);
        json.putInt("thumb_stroke_num", thumbStrokeNum);
        json.putInt("total_heart_num", totalHeartNum);
        json.putInt("enable", enable);
        json.putInt("block_to_canvas_owner", blockToCanvasOwner);
        json.putInt("blocked_from_canvas_owner", blockedFromCanvasOwner);
        json.putInt("type", onlineCanvasType);
        json.putInt("time_limit", timeLimit);
        json.putInt("mutual_follow_canvas", mutualFollowCanvas);
        json.putInt("mutual_follow_canvas_owner", mutualFollowCanvasOwner);
        json.putInt("type_id", typeId);
        //
        // プレイヤー
        //
        if (players.size() > 0) {
            JsonStore result = new JsonStore();
            result.putInt("count", players.size());
            for (int i = 0; i < players.size(); i++) {
                ItemInfo value = players.get(i);
                JSONArray arr = new JSONArray();
                arr.put(value.order);
                arr.put(value.name);
                arr.put(value.iconName);
                arr.put(value.description);
                result.putArray("p" + String.valueOf(i + 1), arr);
            }
            json.putObject("players", result);
        }
        //
        // タグ
        //
        if (tags.size() > 0) {
            JsonStore result = new JsonStore();
            result.putInt("count", tags.size());
            for (int i = 0; i < tags.size(); i++) {
                StringPair value = tags.get(i);
                JSONArray arr = new JSONArray();
                arr.put(value.second);
                arr.put(value.first);
                result.putArray("tag" + String.valueOf(i + 1), arr);
            }
            json.putObject("tags", result);
        }
        return json;
    }

    /**
     * カンバス情報をファイルへ保存します。
     * @param filePath - 保存先ファイルパス
     * @return true = 保存成功
     */
    public boolean saveToFile(String filePath) {
        try {
            String contents = toJson().toString();
            // getBytes uses the platform default charset, which is UTF-8 on Android. Any
            // exception, including one from toJson, returns false.
            return FileUtil.writeFile(filePath, contents.getBytes(), false);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * ファイルからカンバス情報を読み込みます。
     * @param filePath - 読込先ファイルパス
     * @return true = 読み込み成功
     */
    public boolean loadFromFile(String filePath) {
        //
        // データを読み込みます。
        //
        if (!FileUtil.fileExists(filePath)) {
            // A missing file returns false without reading, and leaves the instance unchanged.
            return false;
        }

        byte[] bytes = FileUtil.readFile(filePath, null);
        if (bytes == null) {
            return false;
        }
        //
        // キャンバス情報を読み込みます。
        //
        try {
            // A parse or mapping failure returns false, but fromJson assigns fields in order, so
            // any field set before the failure keeps its new value.
            fromJson(new JsonStore(bytes));
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

}
