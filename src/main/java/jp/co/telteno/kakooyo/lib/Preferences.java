/*
 * Static wrappers around one private SharedPreferences file named "kakooyo.pref". Writers open an
 * editor per call and apply it asynchronously; readers return fixed defaults for missing keys:
 * false, 0 and null.
 */
package jp.co.telteno.kakooyo.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Preferences
{
	public static SharedPreferences getPrefs( Context context )
	{
		// MODE_PRIVATE limits the file to this app.
		return context.getSharedPreferences( "kakooyo.pref" , Context.MODE_PRIVATE ); 
	}
	
	public static void putInt( Context context , String name , int value )
	{
		SharedPreferences prefs = getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( name , value );
		editor.apply();		
	}

	public static void putString( Context context , String name , String value )
	{
		SharedPreferences prefs = getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( name , value );
		editor.apply();		
	}
	
	public static void putBoolean( Context context , String name , boolean value )
	{
		SharedPreferences prefs = getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean( name , value );
		editor.apply();		
	}
	
	public static boolean contains( Context context , String name )
	{
		SharedPreferences prefs = getPrefs( context );
		return prefs.contains( name );
	}
	
	/**
	 * Commits an editor with no pending changes; commit runs synchronously, unlike the apply calls
	 * in the writers.
	 */
	public static void commit( Context context )
	{
		SharedPreferences prefs = getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
        editor.commit();
	}
	
	public static void remove( Context context , String name )
	{
		SharedPreferences prefs = getPrefs( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove( name );
		editor.apply();
	}
	
	public static boolean getBoolean( Context context , String name )
	{
		SharedPreferences prefs = getPrefs( context );
		return prefs.getBoolean( name , false );
	}
	
	/**
	 * Key order follows the map that getAll returns, which has no defined order.
	 */
	public static String[] getAllKeys( Context context )
	{
		SharedPreferences prefs = getPrefs( context );
		Map<String,?> allObject = prefs.getAll();
		List<String> keys = new ArrayList<String>();
		
		Iterator<? extends Entry<String, ?>> iter = allObject.entrySet().iterator();
		while( iter.hasNext() )
		{
			Map.Entry<String,?> entry = (Entry<String, ?>) iter.next(); 
			keys.add( entry.getKey() );
		}
		return keys.toArray( new String[ 0 ] );
	}
	
	public static int getInt( Context context , String name )
	{
		SharedPreferences prefs = getPrefs( context );
		return prefs.getInt( name , 0 );
	}
	
	/**
	 * Returns the value from before the increment; a missing key reads as 0, so the first call
	 * returns 0 and stores 1. The read and the write are separate calls, not one atomic step.
	 */
	public static int incrementInt( Context context , String name )
	{
		int value = getInt( context , name );
		putInt( context , name , value + 1 );
		return value;
	}
	
	public static String getString( Context context , String name )
	{
		SharedPreferences prefs = getPrefs( context );
		return prefs.getString( name , null );
	}

}
