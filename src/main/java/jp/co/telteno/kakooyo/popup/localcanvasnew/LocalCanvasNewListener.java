package jp.co.telteno.kakooyo.popup.localcanvasnew;

import jp.co.telteno.kakooyo.model.CanvasInfo.CanvasType;

/**
 * ローカルキャンバス作成イベント
 */
public interface LocalCanvasNewListener {
    /** ポップアップを閉じる */
    public void onLocalCanvasNewClosed();
    
    /** 種類リストを開きたい */
    public void onTypePaneClick(LocalCanvasNewPopup ctrl);
    
    /** キャンバスを選択したい */
    public void onTypeSelected(LocalCanvasNewPopup ctrl, CanvasType type);
    
    /** キャンバスを作成したい */
    public void onCreate(String title, CanvasType type);
}
