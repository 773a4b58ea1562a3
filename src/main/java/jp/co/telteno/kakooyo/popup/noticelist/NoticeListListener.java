package jp.co.telteno.kakooyo.popup.noticelist;

/** お知らせリストイベントリスナ */
public interface NoticeListListener {
    /** 画面を閉じたい */
    public void onClose();
    
    /** キャンバスを開く */
    public void onOpenUrl(String canvasId);
    
    /** 送信者を開く */
    public void onOpenMedia(String senderId);
}
