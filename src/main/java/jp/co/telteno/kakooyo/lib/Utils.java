/*
 * Static helpers used across the app: external storage checks, date formatting and parsing,
 * bounding-box, fit and rotation geometry, view teardown and layout-parameter edits, emoji
 * detection, network type codes, string and int conversions, asset reading and float rounding. The
 * methods stand alone, except that getFreeStorageBytes relies on isExternalStorageMounted and
 * readAssetText relies on readAsset.
 */
package jp.co.telteno.kakooyo.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.IconMargin;

public class Utils
{
	public static void reset()
	{
	}

	public static void logDebug( String tag , String message )
	{
	}
	
	public static void logMessage( String tag , String message )
	{
	}
	
	public static void writeText( String name , String message )
	{
	}

	public static void saveBytes( String name , byte[] data )
	{
	}
	
	
	// ------------------------------------------------------------
	// Check Storage
	static public boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		} 
		return false;
	}
	
	
	// SDカードの空き容量をバイトで取得. 取得失敗した場合は-1.
	@SuppressLint("NewApi")
	public static long getFreeStorageBytes()
	{
	    // Returns -1 when storage isn't mounted or has no directory; otherwise free bytes are
	    // available blocks times block size.
	    if( isExternalStorageMounted() )
	    {
	    	File path = Environment.getExternalStorageDirectory();
	    	if( path != null )
	    	{
	    		StatFs objStatFs = new StatFs( path.getPath() );
	    		long blockCount;
	    		long lSize;
	    		// The long-returning StatFs methods exist from API 18; older releases use the int
	    		// versions.
	    		if( Build.VERSION.SDK_INT < 18 )
	    		{
		    		blockCount = objStatFs.getAvailableBlocks();
		    		lSize = objStatFs.getBlockSize();
	    		}
	    		else
	    		{
		    		blockCount = objStatFs.getAvailableBlocksLong();
		    		lSize = objStatFs.getBlockSizeLong();
	    		}
	    		return blockCount * lSize;
	    	}
	    }
	    return -1;	
	}
	
	// ------------------------------------------------------------
	// date
	static public String formatDate( Date date , String format )
	{
		// A null date or any formatting failure, such as a bad pattern, yields null. The English
		// locale keeps month and day names fixed whatever the device locale is, and the device
		// time zone is used.
		String rc = null;
		if( date != null )
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat( format, Locale.ENGLISH );
				sdf.setTimeZone( TimeZone.getDefault() );
				rc = sdf.format( date );
			}
			catch (Exception e)
			{
			}
		}
		return rc;
	}

	static public Date parseDate( String date , String format )
	{
		// Same rules as formatDate: null input or a parse failure gives null.
		Date rc = null;
		if( date != null )
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat( format, Locale.ENGLISH );
				sdf.setTimeZone( TimeZone.getDefault() );
				rc = sdf.parse( date );
			}
			catch (Exception e)
			{
			}
		}
		return rc;
	}
	
	// ------------------------------------------------------------
	static public FloatRect createPath( List<FloatPoint> points )
	{
		FloatRect rect = new FloatRect();
		for( int i = 0 ; i < points.size() ; i++ )
		{
			FloatPoint point = points.get( i );
			if( i == 0 )
			{
				rect.set( point.x , point.y , 0 , 0 );
			}
			else
			{
				rect.extendTo( point );
			}
		}
		return rect;
	}
	
	/**
	 * Scales srcSize uniformly by the smaller of the two axis ratios, so it fits inside dstSize
	 * with its aspect kept: 200×100 into 100×100 gives scales 0.5 and 1, so 100×50.
	 */
	static public FloatSize fitSize( FloatSize srcSize , FloatSize dstSize )
	{
		float dstW = dstSize.width;
		float dstH = dstSize.height;
		float srcW = srcSize.width;
		float srcH = srcSize.height;
		
		float scaleW = dstW / srcW;
		float scaleH = dstH / srcH;
		float scale = 0;
		if( scaleW < scaleH )
		{
			scale = scaleW;
		}
		else
		{
			scale = scaleH;
		}
		FloatSize rc = new FloatSize( srcW * scale , srcH * scale );
		return rc;
	}
	
	// ------------------------------------------------------------
	static public void recycleView( View target )
	{
		if( target == null )
		{
			return;
		}
		else if( target instanceof LinearLayout )
		{
			LinearLayout panel = (LinearLayout) target;
			int count = panel.getChildCount();
			for( int i = 0 ; i < count ; i++ )
			{
				View child = panel.getChildAt( i );
				recycleView( child );
			}
			panel.removeAllViews();
			panel.setBackground( null );
		}
		else if( target instanceof FrameLayout )
		{
			FrameLayout panel = (FrameLayout) target;
			int count = panel.getChildCount();
			for( int i = 0 ; i < count ; i++ )
			{
				View child = panel.getChildAt( i );
				recycleView( child );
			}
			panel.removeAllViews();
			panel.setBackground( null );
		}
		else if( target instanceof ImageView )
		{
			ImageView imageView = (ImageView) target;
			imageView.setImageBitmap( null );
			imageView.setImageDrawable( null );
			imageView.setBackground( null );
		}
		else if( target instanceof Button )
		{
			Button button = (Button) target;
			button.setCompoundDrawables( null , null , null , null );
			button.setBackground( null );
		}
		else if( target instanceof ImageButton )
		{
			ImageButton button = (ImageButton) target;
			button.setImageBitmap( null );
			button.setImageDrawable( null );
			button.setBackground( null );
		}
	}
	
	/**
	 * Does nothing when target is null or both size and origin are null. Sizes are truncated to
	 * int pixels and written back through the layout params; origin moves the view by translation,
	 * not by layout position.
	 */
	static public void applyLayout( View target , FloatSize size , FloatPoint origin )
	{
		if( target == null || ( size == null && origin == null ) )
		{
			return;	
		}
		if( size != null )
		{
			ViewGroup.LayoutParams param = target.getLayoutParams();
			if( param instanceof LinearLayout.LayoutParams )
			{
				LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) param;
				param2.width = (int) size.width;
				param2.height = (int) size.height;
				target.setLayoutParams( param2 );
			}
			else if( param instanceof FrameLayout.LayoutParams )
			{
				FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams) param;
				param2.width = (int) size.width;
				param2.height = (int) size.height;
				target.setLayoutParams( param2 );
			}
			else if( param instanceof ViewGroup.LayoutParams )
			{
				ViewGroup.LayoutParams param2 = (ViewGroup.LayoutParams) param;
				param2.width = (int) size.width;
				param2.height = (int) size.height;
				target.setLayoutParams( param2 );
			}
		}
		if( origin != null )
		{
		    target.setTranslationX( origin.x );
		    target.setTranslationY( origin.y );
		}
	}
	
	/**
	 * Margins are read only from Linear or Frame layout params; any other kind leaves the
	 * IconMargin as newly constructed.
	 */
	static public IconMargin getMargins( View view )
	{
		IconMargin rc = new IconMargin();
		ViewGroup.LayoutParams param = view.getLayoutParams();
		if( param instanceof LinearLayout.LayoutParams )
		{
			LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) param;
			rc.left = param2.leftMargin;
			rc.top = param2.topMargin;
			rc.right = param2.rightMargin;
			rc.bottom = param2.bottomMargin;
		}
		else if( param instanceof FrameLayout.LayoutParams )
		{
			FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams) param;
			rc.left = param2.leftMargin;
			rc.top = param2.topMargin;
			rc.right = param2.rightMargin;
			rc.bottom = param2.bottomMargin;
		}
		return rc;
	}
	
	/**
	 * Views with other layout param types are left unchanged.
	 */
	static public void applyMargins( View view , IconMargin dst )
	{
		ViewGroup.LayoutParams param = view.getLayoutParams();
		if( param instanceof LinearLayout.LayoutParams )
		{
			LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) param;
			param2.setMargins( dst.left , dst.top , dst.right , dst.bottom );
			view.setLayoutParams( param2 );
		}
		else if( param instanceof FrameLayout.LayoutParams )
		{
			FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams) param;
			param2.setMargins( dst.left , dst.top , dst.right , dst.bottom );
			view.setLayoutParams( param2 );
		}
	}
	
	static public void openUrl( Activity context , String urlString )
	{
		Uri uri = Uri.parse( urlString );
		context.startActivity( new Intent( Intent.ACTION_VIEW , uri ) );
	}
	
	// ------------------------------------------------------------
	// 絵文字などSuppMultiシンボル判定
	static public boolean containsEmoji( String source )
	{
	    // Scans UTF-16 units and returns true for the Miscellaneous Symbols block U+2600–U+26FF,
	    // for any valid surrogate pair (so any supplementary-plane character, not only emoji), and
	    // for the combining enclosing keycap U+20E3. A lone high surrogate at the end is ignored.
	    int len = source.length();
	    for( int i = 0; i < len; i++ )
	    {
	        char hs = source.charAt( i );
	        if( 0x2600 <= hs && hs <= 0x26FF )
	        {
	            return true;
	        }
	        else if( 0xD800 <= hs && hs <= 0xDBFF )
	        {
	            if( len > i + 1 )
	            {
	                char ls = source.charAt( i + 1 );
	                if( 0xDC00 <= ls && ls <= 0xDFFF ) {
	                    return true;
	                }
	            }
	        }
	        else if( hs == 0x20E3 )
	        {
	            return true;
	        }
	    }
	    return false;
	}

	// ------------------------------------------------------------
	static public int getNetworkType( Context context )
	{
		// Codes: 0 when not connected, 1 for type name "WIFI" (exact case), 2 for "mobile" in any
		// case, and 3 for any other connected network.
		ConnectivityManager connectivityManager;
		connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ); 

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if( networkInfo != null && networkInfo.isConnected() )
		{
			if( networkInfo.getTypeName() != null )
			{
				if( networkInfo.getTypeName().equals( "WIFI" ) )
				{
					return 1;
				}
				else if( networkInfo.getTypeName().equalsIgnoreCase( "mobile" ) )
				{
					return 2;
				}
			}
			return 3;
		}
		return 0;
	}
	
	// ------------------------------------------------------------
	static public String normalizeString( String src , int normalize )
	{
		// Mode 0 turns null into the text "null", mode 1 turns "null" back into null, and mode 2
		// does both; other modes return src as is.
		String dst = "";
		switch( normalize )
		{
		case 0:
			if( src == null )
			{
				dst = "null";
			}
			else
			{
				dst = src;
			}
			break;
		case 1:
			if( src != null && src.equals( "null" ) )
			{
				dst = null;
			}
			else
			{
				dst = src;
			}
			break;
		case 2:
			if( src == null )
			{
				dst = "null";
			}
			else if( src.equals( "null" ) )	
			{
				dst = null;
			}
			else
			{
				dst = src;
			}
			break;
		default:
			dst = src;
			break;
		}
		
		return dst;
	}

	static public boolean intToBoolean( int value )
	{
		return( value != 0 );
	}

	static public int boolToInt( boolean value )
	{
		if( value )
		{
			return 1;
		}
		return 0;
	}
	
	static public int signum( int value )
	{
		if( value < 0 )
		{
			return -1;
		}
		else if( value > 0 )
		{
			return 1;
		}
		return 0;
	}
	
	// ------------------------------------------------------------
	static public byte[] readAsset( Context context , String filename )
	{
		// Sizes the buffer from available() and reads until that many bytes arrive; any exception
		// yields null instead.
		byte[] rc = null;
		AssetManager manager = context.getResources().getAssets();
		InputStream in;
		try
		{
			in = manager.open( filename );
			int available = in.available();
			int target = 0;
			rc = new byte[ available ];
			while( available != 0 )
			{
				// read may return fewer bytes than requested, so the offset and the remaining
				// count advance by what was actually read.
				int read = in.read( rc , target , available );
				target += read;
				available -= read;
			}
			in.close();
		}
		catch ( Exception e )
		{
			rc = null;
		}
		return rc;
	}

	static public String readAssetText( Context context , String filename )
	{
		String rc = null;
		byte[] data = readAsset( context , filename );
		if( data != null )
		{
			try
			{ 
				// Decodes with the platform default charset.
				rc = new String( data );
			}
			catch( Exception e )
			{
			}
		}
		return rc;
	}

	static public float sign( float value )
	{
		if( value < 0 )
		{
			return -1;
		}
		else if( value > 0 )
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Width in pixels at the given text size with a default Paint; null or empty text gives 0.
	 */
	static public float measureTextWidth( String text , float fontSize )
	{
		if( text == null || text.length() <= 0 )
		{
			return 0;
		}
		Paint paint = new Paint();
		paint.setTextSize( fontSize );
		paint.getFontMetrics();
		return paint.measureText( text );
	}
	
	/**
	 * Returns the rect's corners as top-right, top-left, bottom-left and bottom-right, each
	 * rotated by angle around aCenter, or around the rect's center when aCenter is null.
	 */
	static public FloatPoint[] transformCorners( FloatRect rect , float angle , FloatPoint aCenter )
	{
		FloatPoint center = aCenter;
		if( center == null )
		{
			center = rect.getCenter();
		}
		
		FloatPoint[] corners = new FloatPoint[] { new FloatPoint() , new FloatPoint() , new FloatPoint() , new FloatPoint() };
		corners[ 0 ].set( rect.left + rect.width , rect.top );
		corners[ 1 ].set( rect.left , rect.top );
		corners[ 2 ].set( rect.left , rect.top + rect.height );
		corners[ 3 ].set( rect.left + rect.width , rect.top + rect.height );
		for( int i = 0 ; i < corners.length ; i++ )
		{
			corners[ i ].rotateAround( angle , center.x , center.y );
		}
		return corners;
	}

	/**
	 * Casting truncates toward zero, so negative non-integers need one less: -1.5 → -1 → -2, while
	 * -2.0 stays -2.
	 */
	static public int floorToInt( float value )
	{
		int rc = (int)value;
		if( value < 0 && ( rc != value ) )
		{
			rc--;
		}
		return rc;
	}

	/**
	 * Mirror of floorToInt: 1.2 → 1 → 2; negatives already truncate upward, so -1.2 gives -1.
	 */
	static public int ceilToInt( float value )
	{
		int rc = (int)value;
		if( value > 0 && ( rc != value ) )
		{
			rc++;
		}
		return rc;
	}
	
}
