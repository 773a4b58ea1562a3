package jp.co.telteno.kakooyo.main.ranking;

import java.io.Serializable;

/**
 * 
 * ランク情報
 *
 */
public class RankingInfo implements Serializable {

	/** ランク種別 */
	public MainPageRanking.RankingPeriod rank;
	
	/** キャンバスタイトル */
	public String title;

	/** ユーザ名 */
	public String userName;
	
}
