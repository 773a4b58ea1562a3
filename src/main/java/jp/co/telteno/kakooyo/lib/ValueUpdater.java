/*
 * Declares update(float, CallbackHolder), whose body leaves the value and callback untouched.
 */
package jp.co.telteno.kakooyo.lib;

public class ValueUpdater
{
	public void update( float value , CallbackHolder callback )
	{
	}
}
