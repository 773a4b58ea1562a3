/*
 * Tag callbacks: a sync request, adding or removing tag text with the source TagTable, and a
 * launch call that carries category, position, tag names, a comic flag, tagged contents, touched
 * state and a busy flag.
 */
package jp.co.telteno.kakooyo.popup;

import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.popup.tagtable.TagTable;

public interface TagListener
{
	void onSync();
	void onAddTag(TagTable source, String text);
	void onRemoveTag(TagTable source, String text);
	void onLaunch(String category, int pos, String[] tagNames, boolean isComic, JsonStore taggedContents, StateRecord touchedState, boolean isBusy);
}
