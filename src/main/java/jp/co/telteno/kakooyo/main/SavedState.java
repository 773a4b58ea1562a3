/*
 * Serializable record of a page's saved state: its kind, an optional payload and popup arguments.
 * MainPageBase.saveState fills in only the kind.
 */
package jp.co.telteno.kakooyo.main;

import java.io.Serializable;

import jp.co.telteno.kakooyo.popup.PopupArgs;

public class SavedState implements Serializable {
    //---------------------------------------------------------------
    // ページの保存状態
    //---------------------------------------------------------------

    public MainView.PageKind pageListener;
    public Serializable payload;       //補足情報
    public PopupArgs popupArgs;
}
