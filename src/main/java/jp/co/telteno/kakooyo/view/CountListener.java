/*
 * Callback that receives an integer count.
 */
package jp.co.telteno.kakooyo.view;

public interface CountListener {
    void onCount(int count);
}
