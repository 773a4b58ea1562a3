/*
 * Keeps at most 100 ErrorInfo entries in ascending errorCode order. addSorted inserts each entry
 * before the first one with an equal or higher code. put replaces an entry matched by detail.
 * lastValue returns the highest code, or 0 when empty.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.ErrorInfo;

public class SortedItems
{
	public SortedItems()
	{
		items = new ArrayList<ErrorInfo>();
	}

	public int size()
	{
		return items.size();
	}

	public ErrorInfo findByName(String name)
	{
		for (int i = 0 ; i < size() ; i++)
		{
			ErrorInfo item = items.get(i);

			if (item.detail.equals(name))
			{
				return item;
			}
		}

		return null;
	}

	public void addSorted(List<ErrorInfo> list, boolean add_mode)
	{
		if (!add_mode)
		{
			clear();
		}

		for (int i = 0; i < list.size(); i++)
		{
			// Once 100 entries are held, the rest of list is dropped, and so is a put with no
			// entry to replace.
			if (size() >= 100)
			{
				return;
			}

			ErrorInfo item = list.get(i);
			int j, siz;

			for (j = 0, siz = items.size(); j < siz; j++)
			{
				if (item.errorCode <= items.get(j).errorCode)
				{
					items.add(j, item);
					item = null;
					break;
				}
			}

			if (item != null) items.add(item);
		}
	}

	public void put(ErrorInfo info)
	{
		ErrorInfo old_item;
		List<ErrorInfo> list;

		old_item = findByName(info.detail);

		if (old_item != null)
		{
			// The old entry is found by detail, but its position is then looked up by its message.
			int index = indexOf(old_item.message);
			if (index != -1) items.remove(index);
		}

		list = new ArrayList<ErrorInfo>();
		list.add(info);

		addSorted(list, true);
	}

	public int indexOf(String name)
	{
		for (int i = 0, siz = size(); i < siz; i++)
		{
			if (items.get(i).message.equals(name))
			{
				return i;
			}
		}

		return -1;
	}

	public void clear()
	{
		items.clear();
	}

	public int lastValue()
	{
		return items.size() != 0 ? items.get(items.size() - 1).errorCode : 0;
	}

	public List<ErrorInfo> items;
}
