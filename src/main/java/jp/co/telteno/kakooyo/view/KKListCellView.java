/*
 * List cell whose getListView casts the scroller reference kept by KKScrollCellView to KKListView.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * リストビューのセルクラス
 */
public class KKListCellView extends KKScrollCellView {

	public KKListCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KKListView getListView() {
		// スクローラーを返す
		return (KKListView)this.scrollView.get(); 
	}

}
