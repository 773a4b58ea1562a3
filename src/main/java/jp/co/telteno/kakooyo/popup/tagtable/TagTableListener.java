/*
 * Callbacks a TagTable uses to ask its owner to add, remove or select a tag by name.
 */
package jp.co.telteno.kakooyo.popup.tagtable;

public interface TagTableListener {

	void onAddTag(String tagName);
	void onRemoveTag(String tagName);
	void onSelectTag(String tagName);
	
}
