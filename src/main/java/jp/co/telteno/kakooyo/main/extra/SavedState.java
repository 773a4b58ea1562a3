/*
 * Serializable wrapper holding one SavedEntry, a page type with payload.
 */
package jp.co.telteno.kakooyo.main.extra;

import java.io.Serializable;

public class SavedState implements Serializable {

	public SavedEntry state;
}
