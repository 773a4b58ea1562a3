/*
 * Keeps Notice records ordered by ascending type, capped at 200, in a list that always exists.
 * addAll inserts each new record before the first existing one with an equal or greater type, so a
 * newer record comes ahead of older ones of the same type. replace finds a record by message,
 * removes it by title and re-adds the new one. getLastRank returns the type of the last record,
 * which is the highest type.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.Notice;

public class ScoredItemList{

	public List<Notice> records = new ArrayList<Notice>();
	
	public int size() { return records.size(); }
	
	public Notice getRecord(int index) {
		if(index>=0 && index<records.size()) {
			return records.get(index);
		}
		else {
			return null;
		}
	}
	
	public Notice getRecordByKey(String key) {
		int i, count = records.size();
		Notice record;

		for (i=0; i<count; i++) {
			record = records.get(i);
			if (record.message.equals(key)) {
				return record;
			}
		}
		return null;
	}
	
	/**
	 * Example: held types 1 and 3; a new 3 goes in before the old 3, and a new 5 goes to the end.
	 */
	public void addAll(List<Notice> newRecords, boolean additive) {
		int iNew, iExisting, countNew, countExisting;
		Notice itemNew, itemExisting;
		if(!additive) {
			clear();
		}
		countNew = newRecords.size();
		countExisting = records.size();
		for (iNew=0; iNew<countNew; iNew++) {
			// The cap is checked before each insert, so once 200 are held the rest of newRecords
			// is ignored.
			if(size()>=200) {
				return;
			}
			itemNew = newRecords.get(iNew);
			for (iExisting=0; iExisting<countExisting; iExisting++) {
				itemExisting = records.get(iExisting);
				if (itemNew.type <= itemExisting.type) {
					records.add(iExisting, itemNew);
					itemNew=null;
					break;
				}
			}
			if (itemNew!=null)
				records.add(itemNew);
			// Refreshed so the next new record is also compared with the ones just inserted.
			countExisting = records.size();
		}

	}
	
	public void replace(Notice newRecord) {
		Notice existingRecord;
		int existingIndex;
		List<Notice> newRecords = new ArrayList<Notice>();
		existingRecord = getRecordByKey(newRecord.message);
		if (existingRecord != null) {
			// The index comes from title, so this removes the first record sharing the found
			// record's title.
			existingIndex = indexOfKey(existingRecord.title);
			if (existingIndex != -1) {
				records.remove(existingIndex);
			}
		}
		newRecords.add(newRecord);
		addAll(newRecords, true);
	}

	public int indexOfKey(String key) {
		int i;
		for (i=0; i<size(); i++) {
			if (records.get(i).title.equals(key)) {
				return i;
			}
		}
		return -1;
	}
	
	public void clear() {
		records.clear();
	}
	
	public void removeAt(int index) {
		if(index>=0 && index<records.size()) {
			records.remove(index);
		}
	}
	
	public int getLastRank()
	{
		if(records.size()!=0) {
			return records.get(records.size()-1).type;
		}
		else
			return 0;
	}
}
