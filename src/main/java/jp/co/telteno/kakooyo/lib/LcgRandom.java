/*
 * Linear congruential generator: next() advances the wrapping int seed and returns bits 16–30
 * (0–32767); nextFloat() scales that to 0–1.
 */
package jp.co.telteno.kakooyo.lib;

public class LcgRandom
{
	public int seed;
	
	public LcgRandom()
	{
	}
	
	public LcgRandom( int aSeed )
	{
		seed = aSeed;
	}
	
	public int next()
	{
		seed = seed * 214013 + 2531011;
		int value = ( seed >> 16 ) & 0x7FFF;
		return value;
	}
	
	public float nextFloat()
	{
		float value = next();
		return value / Float.valueOf( 0x7FFF ); 
	}
}
