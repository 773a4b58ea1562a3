/*
 * Holds the signed-in Twitter account's identity, access keys, counters, rankings and a rounded
 * profile bitmap. loadFromPrefs and saveToPrefs keep only the six identity and key strings in
 * Preferences, and loadFromRecord reads those same six from a database record. loadFromJson
 * replaces the profile, counters and rankings but not the keys, while updateFromJson overwrites
 * only the fields present in the JSON. isLoggedIn depends only on twitterId, so clear and destroy
 * log out by nulling it. The icon bitmap is owned by this object and is recycled whenever it is
 * replaced or cleared.
 */
package jp.co.telteno.kakooyo.model;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;

public class AccountInfo {
	public String twitterId;
	public String fullName;			// Twitter: 表示される名前
	public String screenName;		// Twitter: @以降の名前
	public String accessToken;
	public String accessSecret;
	public String profileImageUrl;
	
	public int followNum;			// フォロー数
	public int followerNum;			// フォロワー数
	public int totalStrokeNum;		// 塗り数
	public int totalGainHeartNum;	// Heart獲得数
	public String description;		// Profile
	
	public int bestRankingDaily;	// 日間ランキング
	public int bestRankingWeekly;	// 週間ランキング
	public int bestRankingMonthly;	// 月間ランキング
	
	/**
	 * Owned by this object: setIcon, copyFrom and clear recycle it before replacing it, so a
	 * bitmap obtained from getIcon must not be used after those calls.
	 */
	private Bitmap icon;			// プロフィール画像

	
	
	/**
	 * 自分自身を強制的に未ログイン状態にする
	 */
	public void destroy() {
		// Logs first, then runs clear, which leaves twitterId null so that isLoggedIn reports
		// false.
		Utils.logMessage("AccountInfo", "destroy");
	
		clear();
	}
	
	
	
	/**
	 * Preferenceに保持
	 * @param context
	 */
	public void saveToPrefs(Context context) {
		// Only the identity and key strings are stored; counters, description, rankings and icon
		// are not. Values are written with Utils.normalizeString mode 0 and read back by
		// loadFromPrefs with mode 1. These keys must match the ones in loadFromPrefs, for example
		// accessSecret under "AccTwScrToken".
		Preferences.putString(context, "AccTwId", Utils.normalizeString(twitterId, 0));
		Preferences.putString(context, "AccTwName", Utils.normalizeString(fullName, 0));
		Preferences.putString(context, "AccTwScrName", Utils.normalizeString(screenName, 0));
		Preferences.putString(context, "AccTwAccToken", Utils.normalizeString(accessToken, 0));
		Preferences.putString(context, "AccTwScrToken", Utils.normalizeString(accessSecret, 0));
		Preferences.putString(context, "AccTwProfImgUrl", Utils.normalizeString(profileImageUrl, 0));
	}
	
	
	/**
	 * アイコン画像を設定する
	 * @param bmp
	 */
	public void setIcon(Bitmap bmp) {
		// The previous icon is recycled first to free its pixel memory; the bitmap passed in is
		// not recycled here.
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
	
		// 角丸がけ
		float roundSize = 4.f;
		// bmp must not be null, since its size is read; the bitmap, its own size and a corner size
		// of 4 go to KKG.roundCorners, whose result becomes the stored icon.
		FloatSize bmpSize = new FloatSize(bmp.getWidth(), bmp.getHeight()); 
		icon = KKG.roundCorners(bmp, bmpSize, roundSize);
	}
	
	
	
	/**
	 * deep copy
	 * @param dataToCopy
	 */
	public void copyFrom(AccountInfo dataToCopy, boolean copyAccessKeys) {
		// Strings are assigned by reference. With copyAccessKeys false, this object's accessToken
		// and accessSecret keep their current values.
		twitterId = dataToCopy.twitterId;
		fullName = dataToCopy.fullName;
		screenName = dataToCopy.screenName;
		profileImageUrl = dataToCopy.profileImageUrl;
		if (copyAccessKeys) {
			accessToken = dataToCopy.accessToken;
			accessSecret = dataToCopy.accessSecret;
		}
		
		followNum = dataToCopy.followNum;
		followerNum = dataToCopy.followerNum;
		totalStrokeNum = dataToCopy.totalStrokeNum;
		totalGainHeartNum = dataToCopy.totalGainHeartNum;
		description = dataToCopy.description;
		
		bestRankingDaily = dataToCopy.bestRankingDaily;
		bestRankingWeekly = dataToCopy.bestRankingWeekly;
		bestRankingMonthly = dataToCopy.bestRankingMonthly;
		
		// This object's icon is recycled before replacement. The source bitmap is copied with
		// Bitmap.copy into an immutable bitmap, so each object owns and recycles its own icon.
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
		
		if (dataToCopy.icon != null) {
			icon = dataToCopy.icon.copy(dataToCopy.icon.getConfig(), false);
		}
	}
	
	
	/**
	 * JSONから読み込み
	 * @param json
	 */
	public void loadFromJson(JsonStore json) {
		// Replaces the profile, counters and rankings from server JSON, leaving the access keys
		// and icon untouched; unlike updateFromJson, every key is read without checking has()
		// first.
		twitterId = Utils.normalizeString(json.getString("twitter_id"), 1);
		fullName = Utils.normalizeString(json.getString("twitter_full_name"), 1);
		screenName = Utils.normalizeString(json.getString("twitter_screen_name"), 1);
		profileImageUrl = Utils.normalizeString(json.getString("twitter_profile_image_url"), 1);
		followNum = json.getInt("kakooyo_follow_num");
		followerNum = json.getInt("kakooyo_follower_num");
		totalStrokeNum = json.getInt("total_stroke_num");
		totalGainHeartNum = json.getInt("total_gain_heart_num");
		description = Utils.normalizeString(json.getString("twitter_description"), 1);
		
		bestRankingDaily = json.getInt("best_ranking_daily");
		bestRankingWeekly = json.getInt("best_ranking_weekly");
		bestRankingMonthly = json.getInt("best_ranking_monthly");
	}
	
	
	
	/**
	 * レコードから読み込む
	 * @param dbRecord
	 */
	public void loadFromRecord(PropertyBag dbRecord) {
		// Fills only the six identity and key strings; counters, description, rankings and icon
		// keep their current values.
		twitterId = Utils.normalizeString(dbRecord.getString("tw_id"), 1);
		fullName = Utils.normalizeString(dbRecord.getString("tw_name"), 1);
		screenName = Utils.normalizeString(dbRecord.getString("tw_screen_name"), 1);
		profileImageUrl = Utils.normalizeString(dbRecord.getString("tw_profile_image_url"), 1);
		accessToken = Utils.normalizeString(dbRecord.getString("tw_access_token"), 1);
		accessSecret = Utils.normalizeString(dbRecord.getString("tw_access_secret_token"), 1);
	}
	
	
	
	/**
	 * 自分自身が特定のtwitterIdのデータを保持しているものか
	 * @param id
	 * @return
	 */
	public boolean matchesId(String id) {
		// Returns false whenever either side is null, so two logged-out objects never match.
		return (id != null) && (twitterId != null) && (twitterId.equals(id));
	}
	
	
	
	/**
	 * 自分自身をクリアする
	 */
	public void clear() {
		// After this, twitterId is null, so isLoggedIn returns false.
		twitterId = null;
		fullName = null;
		screenName = null;
		accessToken = null;
		accessSecret = null;
		profileImageUrl = null;
		
		followNum = 0;
		followerNum = 0;
		totalStrokeNum = 0;
		totalGainHeartNum = 0;
		description = null;
		
		bestRankingDaily = 0;
		bestRankingWeekly = 0;
		bestRankingMonthly = 0;
		
		// bitmapを破棄
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
	}
	
	
	
	
	/**
	 * Preferenceから取得
	 * @param context
	 */
	public void loadFromPrefs(Context context) {
		// Mirrors saveToPrefs: the same six keys, read back with normalize mode 1. Fields not
		// stored there, such as the counters, are left unchanged.
		twitterId = Utils.normalizeString(Preferences.getString(context, "AccTwId"), 1);
		fullName = Utils.normalizeString(Preferences.getString(context, "AccTwName"), 1);
		screenName = Utils.normalizeString(Preferences.getString(context, "AccTwScrName"), 1);
		accessToken = Utils.normalizeString(Preferences.getString(context, "AccTwAccToken"), 1);
		accessSecret = Utils.normalizeString(Preferences.getString(context, "AccTwScrToken"), 1); 
		profileImageUrl = Utils.normalizeString(Preferences.getString(context, "AccTwProfImgUrl"), 1);
	}
	
	
	
	/**
	 * 特定のアカウント情報を含むjsonで更新
	 * @param json
	 */
	public void updateFromJson(JsonStore json) {
		// JSONで与えられたアカウント情報のみ上書きする
		if (json.has("token")) {
			// The server's "token" field updates only accessToken; accessSecret is never changed
			// here.
			accessToken = Utils.normalizeString(json.getString("token"), 1);
		}
		if (json.has("twitter_id")) {
			twitterId = Utils.normalizeString(json.getString("twitter_id"), 1);
		}
		if (json.has("twitter_full_name")) {
			fullName = Utils.normalizeString(json.getString("twitter_full_name"), 1);
		}
		if (json.has("twitter_screen_name")) {
			screenName = Utils.normalizeString(json.getString("twitter_screen_name"), 1);
		}
		if (json.has("twitter_profile_image_url")) {
			profileImageUrl = Utils.normalizeString(json.getString("twitter_profile_image_url"), 1);
		}
		if (json.has("twitter_description")) {
			description = Utils.normalizeString(json.getString("twitter_description"), 1);
		}
		if (json.has("kakooyo_follow_num")) {
			followNum = json.getInt("kakooyo_follow_num");
		}
		if (json.has("kakooyo_follower_num")) {
			followerNum = json.getInt("kakooyo_follower_num");
		}
		if (json.has("total_stroke_num")) {
			totalStrokeNum = json.getInt("total_stroke_num");
		}
		if (json.has("total_gain_heart_num")) {
			totalGainHeartNum = json.getInt("total_gain_heart_num");
		}
		
		if (json.has("best_ranking_daily")) {
			bestRankingDaily = json.getInt("best_ranking_daily");
		}
		if (json.has("best_ranking_weekly")) {
			bestRankingWeekly = json.getInt("best_ranking_weekly");
		}
		if (json.has("best_ranking_monthly")) {
			bestRankingMonthly = json.getInt("best_ranking_monthly");
		}
	}
	
	
	
	/**
	 * ログインしているかどうかを返す
	 * @return
	 */
	public boolean isLoggedIn() {
		// Login state is judged only by a non-null twitterId; the access keys are not checked.
		if (twitterId == null) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * 表示用のユーザ名
	 * @return
	 */
	public String getDisplayName() {
		// Examples: fullName "Taro" with screenName "taro" gives "Taro@taro"; only fullName gives
		// "Taro"; only screenName gives "@taro"; neither gives an empty string.
		if ((fullName == null) && (screenName == null)) {
			return "";
		}
		else if ((fullName != null) && (screenName == null)) {
			return fullName;
		}
		else {
			return ((fullName == null) && (screenName != null) ? "" : fullName) + "@" + screenName;
		}
	}
	
	
	public Bitmap getIcon() {
		return icon;
	}
}
