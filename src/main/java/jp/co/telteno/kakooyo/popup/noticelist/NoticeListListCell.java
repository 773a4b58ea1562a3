/*
 * Displays one notice in the list: setScrollView looks up the sender icon, date and body views,
 * binds the icon and registers the cell for clicks. setActive fills those views from the popup's
 * noticeItems at this cell's index, and recycle resets the icon and removes the click listener.
 * setScrollView must run before setActive, reset or recycle, because it sets the view references
 * they use.
 */
package jp.co.telteno.kakooyo.popup.noticelist;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.Message2;
import jp.co.telteno.kakooyo.view.KKListCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;
import jp.co.telteno.kakooyo.view.KKTextView;
import jp.co.telteno.kakooyo.view.KKTextView.Alignment;
import jp.co.telteno.kakooyo.view.TwIconScrollCellView;

/** お知らせリストのセル */
public class NoticeListListCell extends KKListCellView implements View.OnClickListener {

    /** 送信者アイコン */
    private WeakReference<TwIconScrollCellView> icon;

    /** 作成日 */
    private WeakReference<TextView> dateText;
    /** 本文 */
    private WeakReference<KKTextView> bodyText;
    
    /** ポップアップ取得 */
    private NoticeListPopup getPopup() {return ((NoticeListList)this.getListView()).asScrollView();}

	public NoticeListListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public void recycle() {
    	Utils.logMessage("NoticeListListCell", "destroy(" + index + ")");
        // reset is called first and only resets the icon; the icon is then recycled itself.
        this.reset();
        this.icon.get().recycle();
        // Cleared on recycle; setScrollView installs it again.
        setOnClickListener(null);
        super.recycle();
    }

    @Override
    public void setScrollView(KKScrollView scrollView) {
        super.setScrollView(scrollView);
        
        TwIconScrollCellView icon = (TwIconScrollCellView)findViewById(R.id.tw_icon);
        this.icon = new WeakReference<>(icon);
        
        Resources r = getResources();
        // The icon gets the dp32 size and the tw_icon_round radius from resources.
        icon.bind(getPopup().getViewBase(), r.getDimensionPixelSize(R.dimen.dp32), r.getDimensionPixelSize(R.dimen.tw_icon_round));
        
        TextView dateText = (TextView)findViewById(R.id.create_date_text);
        this.dateText = new WeakReference<>(dateText);
        
        KKTextView bodyText = (KKTextView)findViewById(R.id.notice_body_text);
        this.bodyText = new WeakReference<>(bodyText);
        
        setOnClickListener(this);
    }

    @Override
    public void setActive(boolean active) {
    	// When no item exists at this index the views are left untouched, keeping whatever they
    	// showed before.
    	Message2 item = getPopup().noticeItems.getItem(index);
    	if (item != null) {
            // The URL is stored on the icon before its setActive call.
            this.icon.get().iconUrl = item.senderIconUrl;
	    	this.icon.get().setActive(active);
	    	
	    	// Shown to the minute.
	    	this.dateText.get().setText(Utils.formatDate(item.createdAt, "yyyy/MM/dd HH:mm"));
	    	
	    	// Same font size and width limit that NoticeListList.getCellSize measures with, so the
	    	// text fits the computed row height.
	    	this.bodyText.get().setText(item.body, getResources().getDimensionPixelSize(R.dimen.notice_cell_font_size), ((NoticeListList)getListView()).getBodyLimitW(), -1, Alignment.Left, false);
    	}
    }

    @Override
    public void reset() {
    	this.icon.get().reset();
    }

	@Override
	public void onClick(View v) {
		// The popup looks the item up again by this cell's index.
		getPopup().onItemClick(this);
	}
}
