/*
 * Callback for the report screen; true means send and false means return without sending.
 */
package jp.co.telteno.kakooyo.view;

public interface ReportListener {
    void onSendRequested(boolean send);
}
