package jp.co.telteno.kakooyo.view;

public interface TextListener {
    /**
     * Delivers a single string value to the implementing listener.
     */
    void onText(String text);
}
