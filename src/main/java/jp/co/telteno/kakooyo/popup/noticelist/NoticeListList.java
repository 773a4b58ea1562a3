/*
 * Supplies the notice popup's scrolling list: the cell count and item data come from the popup's
 * noticeItems, cells are inflated from the notice cell layout, and each row's height is measured
 * from its body text. setup must run before the others, since every method reaches the popup
 * through the weak reference it stores.
 */
package jp.co.telteno.kakooyo.popup.noticelist;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.Message2;
import jp.co.telteno.kakooyo.view.KKListView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKTextView;

/** お知らせリスト */
public class NoticeListList extends KKListView {
	
	/** ポップアップ */
	private WeakReference<NoticeListPopup> popup;
	
	/** ポップアップ取得 */
	public NoticeListPopup asScrollView() {return popup.get();}
	
    public NoticeListList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /** ポップアップに紐付け */
    public void setup(NoticeListPopup popup) {
    	this.popup = new WeakReference<>(popup);
        // The popup is stored first because asScrollView, used to get the view base here, reads
        // it.
        super.setup(asScrollView().getViewBase());
    }

    @Override
    public void setUpdating(boolean updating) {
        // Passes the updating flag to onFocusChanged on the app context's thumbLoader.
        createShowAnimations().thumbLoader.onFocusChanged(updating);
    }
    
    public AppRoot createShowAnimations() {
        return asScrollView().getAppContext();
    }

	@Override
	public int getCellCount() {
		return asScrollView().noticeItems.size();
	}

	@Override
	public KKScrollCellView createCell() {
		return (KKScrollCellView)getActivity().getLayoutInflater().inflate(R.layout.notice_list_list_cell, null);
	}

	@Override
	public FloatSize getCellSize(int index) {
		// 本文の縦幅を調べる
		int textH = 0;
    	// An index with no item yields a height of 0 and the full cell width.
    	Message2 item = asScrollView().noticeItems.getItem(index);
    	if (item != null) {
	    	int bodyFontSize = getResources().getDimensionPixelSize(R.dimen.notice_cell_font_size);
	    	float bodyW = getBodyLimitW();
	    	FloatSize size = KKTextView.measureTextSize(item.body, bodyFontSize, bodyW);
	    	// Height is the measured body plus the vertical margin; a body measuring 40 px with a
	    	// 16 px margin gives a 56 px row.
	    	textH = (int)size.height + getResources().getDimensionPixelSize(R.dimen.notice_cell_margin_h);
    	}
		// セルの高さは本文の縦幅＋マージン
    	return new FloatSize((int)cellSize.width, textH);
	}
	
	/** 本文の横幅制限を取得 */
	public float getBodyLimitW() {
    	int marginW = getResources().getDimensionPixelSize(R.dimen.notice_cell_margin_w);
		// The same limit is passed when a cell draws its body, so wrapping during measurement
		// matches what is shown.
		return cellSize.width - marginW;
	}
}
