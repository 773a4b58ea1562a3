/*
 * Keeps up to 100 Message items ordered by number, highest first, and skips any whose number is
 * already present. setItems clears or extends the lazily created list and adds each item through
 * addSorted.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.Message;

public class TopItemList {
	private List<Message> items = null;
	
	public int size() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}
	
	public Message getItem(int idx) {
		if (items != null && idx >= 0 && idx < items.size()) {
			return items.get(idx);
		}
		return null;
	}
	
	public void setItems(List<Message> list, boolean additive) {
		if (additive == false) {
			if (items != null) {
				items.clear();
				items = null;				
			}
			items = new ArrayList<Message>();
		}else{
			if (items == null) {
				items = new ArrayList<Message>();
			}
		}
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Message info = list.get(i);
			addSorted(info);
		}
	}
	
	/**
	 * Example: held numbers 9 and 5; a new 7 goes in at index 1, a new 5 is dropped as a
	 * duplicate, and a new 3 goes to the end.
	 */
	public void addSorted(Message info) {
		if (items == null) {
			items = new ArrayList<Message>();
		}
		int insertAt = -1;
		boolean duplicate = false;
		int aNum = info.number;
		for (int i = 0; i < items.size(); i++) {
			int bNum = items.get(i).number;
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
				items.add(insertAt, info);
			}else{
				items.add(info);
			}
		}
		
		// keep only 100 items
		while (items.size() > 100) {
			// Trimming from the end drops the lowest numbers.
			items.remove(items.size()-1);
		}
	}
}
