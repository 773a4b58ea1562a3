package jp.co.telteno.kakooyo.model;

/**
 * お知らせ
 */
public class Notice {

    /** お知らせ種別 */
    public int type;

    /** タイトル */
    public String title;

    /** 本文 */
    public String message;

}
