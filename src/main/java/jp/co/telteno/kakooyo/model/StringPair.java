/*
 * Two public strings; copyFrom copies both references from another pair.
 */
package jp.co.telteno.kakooyo.model;

/**
 * String2つの組
 *
 */
public class StringPair {
	public String first;
	public String second;
	
	public void copyFrom(StringPair dataToCopy) {
		first = dataToCopy.first;
		second = dataToCopy.second;
	}
}
