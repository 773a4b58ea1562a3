/*
 * Serializable holder whose only state is one public page key string.
 */
package jp.co.telteno.kakooyo.main.local;

import java.io.Serializable;

public class LocalPageRef implements Serializable {
    public String pageKey;
}
