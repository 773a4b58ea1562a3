/*
 * Holds Message2 items with public start and end indexes; setItems either replaces the list or
 * appends to it, and size() reports 0 before any list exists.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.Message2;

public class PageItems
{
	public int startIndex;
	public int endIndex;
	private List<Message2> items = null;
	
	public Message2 getItem( int index )
	{
		if( index >= 0 && index < items.size() )
		{
			return items.get( index );
		}
		return null;
	}
	
	public void clearItems()
	{
		items.clear();
	}
	
	/**
	 * Without append, a new list replaces the old one; with append, the existing list grows and is
	 * created if missing. A null input still leaves a list in place.
	 */
	public void setItems( List<Message2> insertingItems , boolean append )
	{
		if( append == false )
		{
			if( items != null )
			{
				items.clear();
				items = null;
			}
			items = new ArrayList<Message2>();
		}
		else if( items == null )
		{
			items = new ArrayList<Message2>();
		}
		if( insertingItems == null )
		{
			return;
		}
		for( int i = 0 ; i < insertingItems.size() ; i++ )
		{
			Message2 item = insertingItems.get( i );
			items.add( item );
		}
	}
		
	public int size()
	{
		if( items != null )
		{
			return items.size();
		}
		return 0;
	}
	
}
