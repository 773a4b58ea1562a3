/*
 * Base cell view for a KKScrollView. The owning list sets index, position and size, and checks
 * inUse before it reuses or removes a cell. reset, setActive and setBitmap do nothing here.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.lib.Utils;

// KKScrollViewのセル 任意個
public class KKScrollCellView extends LinearLayout {

	public WeakReference<KKScrollView> scrollView;
	public int index;
	/**
	 * While this is true, KKListView neither reassigns nor removes the cell.
	 */
	public boolean inUse;

	public KKScrollCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 自身の Viewを除去
	 */
	public void recycle() {
		Utils.recycleView(this);
	}

	public void reset() {}
	public void setActive(boolean av) {}

	public void setBitmap(Bitmap bmp) {}

	public void setScrollView(KKScrollView scrollView) {
		this.scrollView = new WeakReference<>(scrollView);
	}

}
