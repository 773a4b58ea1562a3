/*
 * Holds UserInfo items keyed by avatarUrl, with lookup by index or key. addIfAbsent skips a key
 * already present, while addAll appends or replaces without checking keys. The list is created
 * lazily, and clear sets it back to null and resets the paging counters.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.UserInfo;

public class KeyedItemList {
    public static int maxSize = 200;
    public static int defaultSize = 100;

	public int pageIndex;
	public int pageCount;
	private List<UserInfo> entries = null;
	
	public UserInfo getItem(int idx) {
		if (entries != null && idx >= 0 && idx < entries.size()) {
			return entries.get(idx);
		}
		return null;
	}
	
	public UserInfo getItemByKey(String key) {
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				UserInfo ui = entries.get(i);
				if (ui.avatarUrl.equals(key)) {
					return ui;
				}
			}
		}
		return null;
	}
	
	/**
	 * list must not be null; with append false the existing items are cleared first.
	 */
	public void addAll(List<UserInfo> list, boolean append) {
		if (entries == null) {
			entries = new ArrayList<UserInfo>();
		}
		if (append == false) {
			entries.clear();
		}
		for (int i = 0; i < list.size(); i++) {
			entries.add(list.get(i));
		}
	}

	public void addIfAbsent(UserInfo item) {
		if (entries == null) {
			entries = new ArrayList<UserInfo>();
		}
		if (indexOfKey(item.avatarUrl) == -1)
			entries.add(item);
	}
	
	/**
	 * Tests whether the list exists, not its length, so after addAll with an empty list this is
	 * false while size is 0.
	 */
	public boolean isEmpty() {
		return entries == null;
	}
	
	public int indexOfKey(String key) {
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).avatarUrl.equals(key)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public void clear() {
		if (entries != null) {
			entries.clear();
			entries = null;
		}
		this.pageIndex = 0;
		this.pageCount = 0;
	}

	public void remove(UserInfo item) {
		// Matches by avatarUrl, so the first item with the same key is removed, not necessarily
		// this object.
		int idx = indexOfKey(item.avatarUrl);	
		if (idx != -1) {
			entries.remove(idx);
		}
		
	}

	public int size() {
		if (entries == null)
			return 0;
		else
			return entries.size();
	}
	
	public boolean containsKey(String key) {
		return indexOfKey(key)==-1?false:true;
	}

}
