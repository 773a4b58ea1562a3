/*
 * Runs the notice list popup: it owns noticeItems, the PageItems that the list and its cells read,
 * and initialize wires the close button and the list. A tap is resolved in onItemClick to either
 * opening the sender or opening the canvas, both through the listener. Gaining or losing focus and
 * resuming mark all cells inactive, making the pane clickable refreshes the list, and destroy
 * clears the items and destroys the list before the base teardown.
 */
package jp.co.telteno.kakooyo.popup.noticelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.PageItems;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.Message2;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl.PopupType;

/** お知らせリストポップアップ */
public class NoticeListPopup extends PopupBase {

    /** 閉じるボタン */
    private WeakReference<ImageButton> closeButton;

    /** リスト */
    private WeakReference<NoticeListList> list;

    /** お知らせ一覧 */
    public PageItems noticeItems = new PageItems();
    
    /** イベントリスナ */
    private WeakReference<NoticeListListener> listener;
    
    /** イベントリスナ取得 */
    private NoticeListListener getListener() {return listener.get();}

    public NoticeListPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBackKey() {
        // Back does the same as the close button; the popup does not close itself.
        getListener().onClose();
    }

    /** 初期化 */
    public void initialize(ViewBase self, NoticeListListener listener) {
        // Attached before list.setup, which takes the popup's view base.
        super.attach(self);
        
        this.popupType = PopupType.NoticeList;
        this.listener = new WeakReference<>(listener);

        ImageButton closeBtn = (ImageButton)this.findViewById(R.id.close_btn);
        this.closeButton = new WeakReference<>(closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onClose();
            }
        });
        
        NoticeListList list = (NoticeListList)this.findViewById(R.id.list);
        this.list = new WeakReference<>(list);
        // Called last, once the popup's fields are set, because the list reads the popup from then
        // on.
        list.setup(this);
    }
    
    /** リストのタップ */
    public void onItemClick(NoticeListListCell cell) {
    	// A stale or out-of-range index gives no item and the tap is ignored.
    	Message2 item = noticeItems.getItem(cell.index);
    	if (item != null) {
    		// msgNo 3, 6 or 8 with a sender ID opens the sender; msgNo 3 without one falls back to
    		// the canvas ID, and any item with neither route does nothing.
    		if ((item.msgNo == 3 || item.msgNo == 6 || item.msgNo == 8) && item.senderId != null) {
    			// 特定の種別で送信者IDがある場合は送信者を開く
    			getListener().onOpenMedia(item.senderId);
    		} else if (item.canvasId != null) {
    			// その他はキャンバスIDで開く
    			getListener().onOpenUrl(item.canvasId);
    		}
    	}
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);
        // Runs the base focus handling first, then resets the cells through onResume.
        onResume();
    }
    
    @Override
    public void setPaneClickable(boolean clickable) {
    	super.setPaneClickable(clickable);
    	if (clickable) {
    		// The list refreshes only when becoming clickable, not when clicks are turned off.
    		list.get().refresh();
    	}
    }
    
    /** セルのアクティブ状態を更新 */
    @Override
    public void onResume() {
    	// Every cell is made inactive here; cells fill their content only when setActive runs.
    	list.get().setCellsActive(false);
    }
    
    @Override
    public void destroy() {
    	Utils.logMessage("NoticeListPopup", "destroy");
    	// Items are cleared first, then the list and then the base class are destroyed.
    	noticeItems.clearItems();
    	list.get().destroy();
    	super.destroy();
    }
}
