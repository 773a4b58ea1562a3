/*
 * Keeps up to 100 TwitterEntry items ordered by numeric entryId, highest first, and drops any
 * whose id is already held. setItems replaces or extends the list and feeds each entry through
 * addSorted, and removeByKey deletes the first entry with a matching id. The list is created
 * lazily, so size and getItem report 0 and null until something is added.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.TwitterEntry;

public class IndexedItemList {
	public int priority;
	public int offset;
	private List<TwitterEntry> entries = null;
	
	public int size() {
		if (entries != null) {
			return entries.size();
		}
		return 0;
	}
	
	public TwitterEntry getItem(int idx) {
		if (entries != null && idx >= 0 && idx < entries.size()) {
			return entries.get(idx);
		}
		return null;
	}
	
	public void removeByKey(String key) {
		if (entries == null) {
			return;
		}
		for (int i = 0; i < entries.size(); i++) {
			TwitterEntry info = entries.get(i);
			String id = info.entryId;
			if (id.equals(key)) {
				entries.remove(i);
				break;
			}
		}
	}
	
	public void setItems(List<TwitterEntry> list, boolean additive) {
		// With additive false a new list is made even when list is null, so the result is empty
		// rather than absent.
		if (additive == false) {
			if (entries != null) {
				entries.clear();
				entries = null;				
			}
			entries = new ArrayList<TwitterEntry>();
		}else{
			if (entries == null) {
				entries = new ArrayList<TwitterEntry>();
			}
		}
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			TwitterEntry info = list.get(i);
			addSorted(info);
		}
	}
	
	public void addSorted(TwitterEntry info) {
		if (entries == null) {
			entries = new ArrayList<TwitterEntry>();
		}
		int insertAt = -1;
		boolean duplicate = false;
		// entryId must parse as an int, or Integer.valueOf throws NumberFormatException. Example:
		// held ids 9 and 5 with new id 7: 7 is not above 9 but is above 5, so insertAt is 1 and it
		// lands between them.
		int aNum = Integer.valueOf(info.entryId);
		for (int i = 0; i < entries.size(); i++) {
			int bNum = Integer.valueOf(entries.get(i).entryId);
			if (aNum > bNum) {
				insertAt = i;
				break;
			}
			else if (aNum == bNum) {
				duplicate = true;
				break;
			}
		}
		if (!duplicate) {
			if (insertAt >= 0) {
				entries.add(insertAt, info);
			}else{
				entries.add(info);
			}
		}
		
		// keep only 100 items
		while (entries.size() > 100) {
			// Trimming from the end drops the lowest ids.
			entries.remove(entries.size()-1);
		}
	}
	
	public void clear() {
		if (entries != null) {
			entries.clear();
			entries = null;
		}
	}

}
