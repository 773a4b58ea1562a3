/*
 * Keeps material items in per-category layers, each held in ascending sortOrder as setItems
 * inserts into it. queryItems is the one read path: it walks the layers in category ordinal order,
 * keeps items that pass matchesFilter and an optional property match, and returns a fresh list.
 * findItem, indexOfItem and getNextName each rebuild that list on every call, so the positions
 * they report are positions in the filtered result, not in a layer. setItems and clearAll change
 * the layers in place.
 */
package jp.co.telteno.kakooyo.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.MaterialLoader.Category;
import jp.co.telteno.kakooyo.model.MaterialLoader.Source;

public class LayerManager
{
	
	/**
	 * One layer per category ordinal; queryItems and setItems both index this array by Category
	 * ordinal, so its length must cover every ordinal they reach.
	 */
	private ItemLayer[] layers =
	{
		new ItemLayer() ,
		new ItemLayer() ,
		new ItemLayer() ,
		new ItemLayer() ,
	};

	static public enum FilterMode
	{
		None ,
		OnlyPreIn ,
		NotHidden ,
	};

	/**
	 * A null category searches every layer, and a null param skips property matching. Each key in
	 * param must exist on the item with an equal, non-null value, so an empty param matches
	 * everything that passes the filter.
	 */
	public List<MaterialLoader> queryItems( Category category , FilterMode filterMode , PropertyBag param )
	{
		List<MaterialLoader> rc = new ArrayList<MaterialLoader>();
		for( int i = 0 ; i < Category.Max.ordinal() ; i++ )
		{
			if( category != null && category != Category.values()[ i ] )
			{
				continue;
			}
			int countL = layers[ i ].size();
			for( int j = 0 ; j < countL ; j++ )
			{
				MaterialLoader item = layers[ i ].get( j );
				if( item != null )
				{
					if( matchesFilter( item , filterMode ) )
					{
						boolean bMatched = true;
						if( param != null )
						{
							String[] keys = param.keys();
							for( int k = 0 ; k < keys.length ; k++ )
							{
								if( item.properties.contains( keys[ k ] ) == false )
								{
									bMatched = false;
									break;
								}
								Object dpARG = param.get( keys[ k ] );
								Object dpItem = item.properties.get( keys[ k ] );
								// A null on either side counts as a mismatch, even when both are
								// null.
								if( dpARG == null || dpItem == null || dpARG.equals( dpItem ) == false )
								{
									bMatched = false;
									break;
								}
							}
						}
						if( bMatched )
						{
							rc.add( item );
						}
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Returns the first item whose name equals the argument, in query order; null when none match
	 * or name is null.
	 */
	public MaterialLoader findItem( String name , Category category , FilterMode filterMode )
	{
		List<MaterialLoader> items = queryItems( category , filterMode , null );
		for( int i = 0 ; i < items.size() ; i++ )
		{
			MaterialLoader item = items.get( i );
  		  	if( item.name.equals( name ) )
  		  	{
  		  		return item;
  		  	}
  	    }
		return null;
	}

	public void clearAll()
	{
		for( int i = 0 ; i < layers.length ; i++ )
		{
			layers[ i ].clear();
		}
	}
	
	/**
	 * Unless adding, clears the target layer first, or every layer when category is null. Each
	 * incoming item goes to the layer of its own findCategory result, whatever the category
	 * argument says; items without a category are dropped. A non-null context makes each kept item
	 * load its material before insertion.
	 */
	public void setItems( Context context , List<MaterialLoader> layeritems , Category category , boolean adding )
	{
		if( adding == false )
		{
			if( category == null )
			{
				clearAll();
			}
			else
			{
				layers[ category.ordinal() ].clear();
			}
		}
		if( layeritems != null )
		{
			for( int i = 0 ; i < layeritems.size(); i++ )
			{		
				MaterialLoader item = layeritems.get( i );
				Category itemCategory = item.findCategory();
				if( itemCategory != null )
				{
					if( context != null )
					{
						item.loadMaterial( context );
					}
					ItemLayer layer = layers[ itemCategory.ordinal() ];
					boolean bAdded = false;
					// Inserts ahead of the first entry whose sortOrder is at or above the item's,
					// so ties land before existing equals: layer [1, 3] plus an item with 3
					// becomes [1, new 3, old 3].
					for( int j = 0 ; j < layer.size() ; j++ )
					{
						MaterialLoader dst = layer.get( j );
						if( item.sortOrder <= dst.sortOrder)
						{
							layer.insert( j , item );
							bAdded = true;
							break;
						}
					}
					// No larger-or-equal entry, or an empty layer: append at the end.
					if( !bAdded )
					{
						layer.add( item );
					}
				}
		    }
	  	}
	}
	
	/**
	 * None passes everything; OnlyPreIn keeps items whose sourceIndex equals the PreIn ordinal;
	 * NotHidden drops only items whose Hidden property reads as 1.
	 */
	public boolean matchesFilter( MaterialLoader item , FilterMode filterMode )
	{
		boolean pass = true;
		switch( filterMode )
		{
		case None:
			break;
		case OnlyPreIn:
			if( item.sourceIndex != Source.PreIn.ordinal() )
			{
				pass = false;
			}
			break;
		case NotHidden:
			if( item.properties.getInt( "Hidden" ) == 1 )
			{
				pass = false;
			}
			break;
		}
		return pass;
	}

	/**
	 * Position in the filtered query list, or -1 when absent.
	 */
	public int indexOfItem( String name , Category category , FilterMode filterMode )
	{
		List<MaterialLoader> items = queryItems( category , filterMode , null );
		for( int i = 0 ; i < items.size() ; i++ )
		{
			if( items.get( i ).name.equals( name ) )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Picks a neighbour of prevName in the filtered list: the following item, or the preceding one
	 * when prevName is last. For [a, b, c], a gives b and c gives b; a single-item list, or a
	 * missing or null prevName, gives null.
	 */
	public String getNextName( String prevName , Category category , FilterMode filterMode )
	{
		String rc = null;
    	if( prevName != null )
    	{
    		List<MaterialLoader> items = queryItems( category , filterMode , null );
    		for( int i = 0; i < items.size() ; i++ )
    		{
    			if(items.get( i ).name.equals( prevName ) )
    			{
					if( i + 1 < items.size() )
					{
						rc = items.get( i + 1 ).name;
					}
					else if( i == 0 )
					{
						rc = null;
					}
					else
					{
						rc = items.get( i - 1 ).name;
					}
					break;
		    	}
		    }
		}
		return rc;
	}
	
	/**
	 * Largest sortOrder in the category's layer, counted up from 0, so an empty layer or
	 * all-negative orders yield 0.
	 */
	public int getMaxDepth( Category filterCategory )
	{
		ItemLayer layer = layers[ filterCategory.ordinal() ];
		int maxDepth = 0;
		for( int i = 0 ; i < layer.size() ; i++ )
		{
			MaterialLoader item = layer.get( i );
			if( maxDepth < item.sortOrder )
			{
				maxDepth = item.sortOrder;
			}
		}
		return maxDepth;	
	}

  	
	//-------------------------------------------------------------------
	public class ItemLayer
	{
		/**
		 * A thin wrapper over a list whose get returns null instead of throwing for out-of-range
		 * indexes.
		 */
		private List<MaterialLoader> items = new ArrayList<MaterialLoader>();

		public int size()
		{
			return items.size();
		}
		public MaterialLoader get( int index )
		{
			if( index >= 0 && index < items.size() )
			{
				return items.get( index );
			}
			return null;
		}
		public void insert( int index , MaterialLoader item )
		{
			items.add( index , item );
		}
		public void add( MaterialLoader item )
		{
			items.add( item );
		}
		public void clear()
		{
			items.clear();
		}
	}
}
