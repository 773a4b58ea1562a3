/*
 * Ordered list of PaintState tracks whose positions are mirrored in each track's index field.
 * addSorted places tracks by that index, and moveItem shifts a track and then reindex rewrites
 * every index to match its position. Lookups by name or color return the first match.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;

public class TrackList
{
	public List<PaintState> items = new ArrayList<PaintState>();

	public int size()
	{
		return items.size();
	}
	public PaintState get( int index )
	{
		if( index >= 0 && index < items.size() )
		{
			return items.get( index );
		}
		return null;
	}
	public PaintState findByName( String name )
	{
		for( int i = 0 ; i < items.size() ; i++ )
		{
			PaintState item = items.get( i );
			if( item.name.equals( name ) )
			{
				return item;
			}
		}
		return null;
	}

	public PaintState findMatching( RgbColor compared )
	{
		for( int i = 0 ; i < items.size() ; i++ )
		{
			PaintState item = items.get( i );
			if( item.getSettings().equalsColor( compared ) )
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * Ignores unknown names and moves to the same place. dstIndex is applied after removal, so for
	 * [a, b, c] moving a to 2 gives [b, c, a], and every index is then rewritten.
	 */
	public void moveItem( String name , int dstIndex )
	{
		int fromIndex = indexOfName( name );
		if( fromIndex != -1 && ( fromIndex != dstIndex ) )
		{
			PaintState track = items.get( fromIndex );
			items.remove( fromIndex );
			items.add( dstIndex , track );
			reindex();
		}
	}

	/**
	 * Each new track goes before the first existing one whose index is at or above its own:
	 * existing [0, 2] plus index 1 becomes [0, 1, 2], and ties land before existing equals.
	 * Without append the list is emptied first.
	 */
	public void addSorted( List<PaintState> insertingItems , boolean append )
	{
		if( append == false )
		{
			clear();
		}
		for( int i = 0 ; i < insertingItems.size() ; i++ )
		{
			PaintState item = insertingItems.get( i );
			boolean bAdded = false;
			for( int j = 0 ; j < items.size() ; j++ )
			{
				PaintState dst = items.get( j );
				if( item.index <= dst.index )
				{
					items.add( j , item );
					bAdded = true;
					break;
				}
			}
			if( !bAdded )
			{
				items.add( item );
			}
		}
	}

	public int indexOfName( String name )
	{
		for( int i = 0 ; i < items.size() ; i++ )
		{
			PaintState track = items.get( i );
			if( track.name.equals( name ) )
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

	public void reindex()
	{
		for( int i = 0 ; i < items.size() ; i++ )
		{
			PaintState item = items.get( i );
			item.index = i;
		}
	}

	/**
	 * Removes only the first match and leaves the other tracks' index fields as they were; call
	 * reindex if they must match positions again.
	 */
	public void removeByName( String name )
	{
		for( int i = 0 ; i < items.size() ; i++ )
		{
			PaintState item = items.get( i );
			if( item.name.equals( name ) )
			{
				items.remove( i );
				break;
			}
	    }
	}

}
