/*
 * Holds BrushSettings3 items in one ItemBucket per tool type, indexed by ToolType ordinal. Each
 * bucket is kept in ascending order of the item's alpha field, which serves as its position. list
 * builds a view for one tool type or all of them, optionally dropping items whose material the
 * owning LayerManager can't find. get, find, findByFilter, indexOf and move all work on that view,
 * and move maps view positions back to bucket positions before reindex renumbers alpha.
 */
package jp.co.telteno.kakooyo.lib;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.MaterialLoader;

public class LayerRegistry
{
	/**
	 * A null type returns every type's items in ordinal order, visiting only the types before
	 * ToolType.Max. An item with an imagePath is dropped when an owner is set, filter_mode isn't
	 * None, and the owner finds no Stamp material for that path.
	 */
	public List<BrushSettings3> list(BrushSettings3.ToolType type, LayerManager.FilterMode filter_mode)
	{
		List<BrushSettings3> list = new ArrayList<>();

		for (int j = 0, max = BrushSettings3.ToolType.Max.ordinal(); j < max; j++)
		{
			BrushSettings3.ToolType tool_trype = BrushSettings3.ToolType.values()[j];

			if (type != null && type != tool_trype) continue;

			for (int i = 0; i < buckets[j].size(); i++)
			{
				BrushSettings3 item = buckets[j].get(i);

				// 素材が見つからない項目は除外する
				if (item != null && item.imagePath != null && ownerRef != null && filter_mode != LayerManager.FilterMode.None
						&& ownerRef.get().findItem(item.imagePath, MaterialLoader.Category.Stamp, filter_mode) == null)
				{
					item = null;
				}

				if (item != null) list.add(item);
			}
		}

		return list;
	}

	public BrushSettings3 get(int index, BrushSettings3.ToolType type, LayerManager.FilterMode filter_mode)
	{
		List<BrushSettings3> list = list(type, filter_mode);
		return index >= 0 && index < list.size() ?  list.get(index) : null;
	}

	public BrushSettings3 find(String label, BrushSettings3.ToolType type, LayerManager.FilterMode filter_mode)
	{
		List<BrushSettings3> list = list(type, filter_mode);

		for (int i = 0; i < list.size(); i++)
		{
			BrushSettings3 item = list.get(i);

			if (item.label.equals(label))
			{
				return item;
			}
		}

		return null;
	}

	/**
	 * An item matches when every known key agrees: material_rec_id against imagePath, size against
	 * size, and alpha against color. Other keys are ignored, so props with none of these keys
	 * match the first item.
	 */
	public BrushSettings3 findByFilter(PropertyBag props, BrushSettings3.ToolType type, LayerManager.FilterMode filter_mode)
	{
		boolean found;
		List<BrushSettings3> list;

		list = list(type, filter_mode);

		String[] keys = props.keys();
		int i, j;

		for (i = 0; i < list.size(); i++)
		{
			BrushSettings3 item = list.get(i);
			found = true;

			for (j = 0; j < keys.length; j++)
			{
				String key = keys[j];

				if (key.equals("material_rec_id"))
				{
					if (!item.imagePath.equals(props.getString(key)))
					{
						found = false;
						break;
					}
				}
				else if (key.equals("size"))
				{
					if (item.size != props.getInt(key))
					{
						found = false;
						break;
					}
				}
				else if (key.equals("alpha"))
				{
					if (item.color != props.getInt(key))
					{
						found = false;
						break;
					}
				}
			}

			if (found)
			{
				return item;
			}
		}

		return null;
	}

	public void clearAll()
	{
		for (int i = 0; i < buckets.length; i++)
		{
			buckets[i].clear();
		}
	}

	/**
	 * insert_at is a position in the filtered view. The item labelled label moves to the bucket
	 * position of the view item now at insert_at. For example, bucket [A, B, C, D] with B filtered
	 * out shows [A, C, D], and moving D to 1 targets C at bucket index 2, giving [A, B, D, C].
	 */
	public void move(String label, int insert_at, BrushSettings3.ToolType type, LayerManager.FilterMode filter_mode)
	{
		List<BrushSettings3> list;
		BrushSettings3 item;
		int db_insert_at, db_old_index;

		list = list(type, filter_mode);

		if (insert_at < 0 || insert_at >= list.size())
		{
			return;
		}

		item = list.get(insert_at);
		db_insert_at = indexOf(item.label, type, LayerManager.FilterMode.None);
		db_old_index = indexOf(label, type, LayerManager.FilterMode.None);
		item = buckets[type.ordinal()].get(db_old_index);

		buckets[type.ordinal()].removeAt(db_old_index);
		buckets[type.ordinal()].insertAt(db_insert_at, item);

		reindex(type);
	}

	/**
	 * Removes only the first match and doesn't renumber, so alpha values keep a gap until reindex
	 * runs.
	 */
	public void remove(String label, BrushSettings3.ToolType type)
	{
		int tool_index = type.ordinal();

		for (int i = 0; i < buckets[tool_index].size(); i++)
		{
			if (buckets[tool_index].get(i).label.equals(label))
			{
				buckets[tool_index].removeAt(i);
				return;
			}
		}
	}

	/**
	 * Items go to the bucket at their own toolIndex, whatever type is. type only decides what is
	 * cleared when additive is false, with null meaning all. Each item is inserted before the
	 * first one with an equal or higher alpha, so alphas [1, 3] plus a new 3 give [1, new 3, 3].
	 */
	public void addAll(List<BrushSettings3> list, BrushSettings3.ToolType type, boolean additive)
	{
		BrushSettings3 item;
		ItemBucket bucket;

		if (!additive)
		{
			if (type != null)
				buckets[type.ordinal()].clear();
			else
				clearAll();
		}

		for (int i = 0; i < list.size(); i++)
		{
			item = list.get(i);

			bucket = buckets[item.toolIndex];

			for (int j = 0; j < bucket.size(); j++)
			{
				if (item.alpha <= bucket.get(j).alpha)
				{
					bucket.insertAt(j, item);
					item = null;
					break;
				}
			}

			if (item != null)
			{
				bucket.add(item);
			}
		}
	}

	public void reindex(BrushSettings3.ToolType type)
	{
		int tool_index = type.ordinal();

		for (int i = 0; i < buckets[tool_index].size(); i++)
		{
			buckets[tool_index].get(i).alpha = i;
		}
	}

	/**
	 * Held weakly, so the registry doesn't keep the LayerManager alive. Until an owner is set,
	 * list filters nothing out.
	 */
	public void setOwner(LayerManager layer_manager)
	{
		ownerRef = new WeakReference<>(layer_manager);
	}

	public int indexOf(String label, BrushSettings3.ToolType type, LayerManager.FilterMode filter_mode)
	{
		List<BrushSettings3> list = list(type, filter_mode);

		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).label.equals(label))
			{
				return i;
			}
		}

		return -1;
	}

	public class ItemBucket
	{
		public ItemBucket()
		{
			items = new ArrayList<BrushSettings3>();
		}

		public int size()
		{
			return items.size();
		}

		public void removeAt(int index)
		{
			items.remove(index);
		}

		public void insertAt(int index, BrushSettings3 item)
		{
			items.add(index, item);
		}

		public void add(BrushSettings3 item)
		{
			items.add(item);
		}

		/**
		 * An index out of range gives null instead of throwing.
		 */
		public BrushSettings3 get(int index)
		{
			return index < 0 || index >= items.size() ? null : items.get(index);
		}

		public void clear()
		{
			items.clear();
		}

		public List<BrushSettings3> items;
	}

	public ItemBucket[] buckets = {
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket(),
			new ItemBucket()
	};

	private WeakReference<LayerManager> ownerRef;
}
