/*
 * Grid cell whose getGridView casts the scroller reference kept by KKScrollCellView to KKGridView.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * グリッドビューのセルクラス
 */
public class KKGridCellView extends KKScrollCellView {

	public KKGridCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KKGridView getGridView() {
		// スクローラーを返す
		return (KKGridView)this.scrollView.get(); 
	}

}
