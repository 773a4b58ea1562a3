/*
 * Callback that receives the ErrReasonView reason the user picked.
 */
package jp.co.telteno.kakooyo.view;

public interface ErrReasonListener {
    void onReasonSelected(ErrReasonView.Reason reason);
}
