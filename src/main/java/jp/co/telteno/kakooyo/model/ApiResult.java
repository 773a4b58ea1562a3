package jp.co.telteno.kakooyo.model;

/**
 * 結果を表すオブジェクト
 *
 */
public class ApiResult {
	public enum ResultCode {
		Success,			// 成功
		Disconnect,			// 通信エラー
		Response,			// サーバーレスポンス異常
		AppVersion,			// アプリのバージョンが古い
		InternalServerError,	// Internal Server Error
		Maintenance			// メンテナンス中
	}
	
	/**
	 * All three fields start as null until a caller assigns them.
	 */
	public ResultCode code;		// 結果
	public String message;		// メッセージ
	public Object payload;		// 結果によって異なる付加情報
	
}
