package jp.co.telteno.kakooyo.model;

/**
 * スクロール位置の保存場所
 *
 */
public class ScrollPosition {
	/**
	 * スクロールの位置を表現するenum
	 *
	 */
	public enum Edge {
		None,			// 未指定
		Top,			// 先頭
		Bottom			// 末尾
	}
	
	/**
	 * edge starts as null, not Edge.None, until it is assigned.
	 */
	public Edge edge;
	public String label;
}
