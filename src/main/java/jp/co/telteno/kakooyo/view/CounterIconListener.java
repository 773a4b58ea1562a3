/*
 * Callback told which CounterIconView the user selected.
 */
package jp.co.telteno.kakooyo.view;

public interface CounterIconListener {
    void onIconSelected(CounterIconView view);
}
