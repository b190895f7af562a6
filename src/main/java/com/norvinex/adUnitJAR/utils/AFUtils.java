package com.norvinex.adUnitJAR.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.caverock.androidsvg.SVG;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.adUnit.App;
import com.norvinex.appbooster.jar.af_Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the ad views and the SDK: art loading, bitmap effects,
 * texts, screen and store helpers.
 * The art ships inside the SDK jar, under com/norvinex/adUnitJAR/res/.
 * Static art is loaded once and kept; transient art (the big device pictures)
 * is loaded on each use and disposed by its caller.
 */
public class AFUtils {

	private static final String CLASS_TAG = "AFAdSDK.AFUtils";

	/**
	 * The leading '/' makes getResourceAsStream resolve from the classpath root, not from this
	 * class's package.
	 */
	private static final String RES_PATH = "/com/norvinex/adUnitJAR/res/";

	/**
	 * Each bucket spans 10 degrees of hue.
	 */
	private static final int HUE_BUCKETS = 36;

	/**
	 * These caches are only touched inside static synchronized methods, so the class lock guards
	 * them. Entries live as long as the class.
	 */
	private static final HashMap<String, BitmapDrawable> m_staticBitmaps = new HashMap<String, BitmapDrawable>();
	private static final HashMap<String, SVG> m_staticSVGs = new HashMap<String, SVG>();
	/**
	 * May hold null for a font that failed, so that a failed font is not tried again.
	 */
	private static final HashMap<String, Typeface> m_staticTypefaces = new HashMap<String, Typeface>();

	/**
	 * These are the defaults until setDefaultActionButtonText changes them. They are read and
	 * written under the class lock.
	 */
	private static String m_strFreeActionButtonText = "GET IT FREE";
	private static String m_strPaidActionButtonText = "DOWNLOAD";

	// =============================
	// = art
	// =============================

	public static synchronized BitmapDrawable loadStaticBitmap( Context context, String strName ) {
		// A failed load is not cached and is retried on the next call. A cached drawable is
		// shared, so it must never go through disposeTransientBitmap.
		BitmapDrawable drawable = m_staticBitmaps.get( strName );
		if( drawable == null ) {
			drawable = loadTransientBitmap( context, strName );
			if( drawable != null ) {
				m_staticBitmaps.put( strName, drawable );
			}
		}
		return drawable;
	}

	/**
	 * Returns null when the file is missing or does not decode. The caller owns the result and
	 * frees it with disposeTransientBitmap.
	 */
	public static BitmapDrawable loadTransientBitmap( Context context, String strName ) {
		InputStream is = AFUtils.class.getResourceAsStream( RES_PATH + strName );
		if( is == null ) {
			af_Log.e( CLASS_TAG, "missing bitmap: " + strName );
			return null;
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream( is );
			return ( bitmap != null ) ? new BitmapDrawable( context.getResources(), bitmap ) : null;
		}
		finally {
			try { is.close(); } catch( Exception e ) { }
		}
	}

	/**
	 * Recycles the bitmap, so the drawable must not be drawn afterwards. Null is ignored.
	 */
	public static void disposeTransientBitmap( Context context, BitmapDrawable drawable ) {
		if( drawable != null && drawable.getBitmap() != null ) {
			drawable.getBitmap().recycle();
		}
	}

	/**
	 * A missing or unparsable SVG gives null and is not cached, so the next call tries again.
	 */
	public static synchronized SVG loadStaticSVG( Context context, String strName ) {
		SVG svg = m_staticSVGs.get( strName );
		if( svg == null ) {
			InputStream is = AFUtils.class.getResourceAsStream( RES_PATH + strName );
			if( is == null ) {
				af_Log.e( CLASS_TAG, "missing svg: " + strName );
				return null;
			}
			try {
				svg = SVG.getFromInputStream( is );
				m_staticSVGs.put( strName, svg );
			}
			catch( Exception e ) {
				af_Log.e( CLASS_TAG, "exception loading svg " + strName + ": " + e.toString() );
			}
			finally {
				try { is.close(); } catch( Exception e ) { }
			}
		}
		return svg;
	}

	/**
	 * @return the typeface, or null when the font is not shipped
	 */
	public static synchronized Typeface loadStaticTypeface( Context context, String strName ) {
		// Uses containsKey rather than get, because a cached null means the font already failed.
		if( m_staticTypefaces.containsKey( strName ) ) {
			return m_staticTypefaces.get( strName );
		}
		Typeface typeface = null;
		InputStream is = AFUtils.class.getResourceAsStream( RES_PATH + strName );
		if( is != null ) {
			FileOutputStream os = null;
			// a typeface is made from a file: copy the font out of the jar
			try {
				// The copy goes into the cache dir under the same name and overwrites any earlier
				// copy.
				File fontFile = new File( context.getCacheDir(), strName );
				os = new FileOutputStream( fontFile );
				byte[] buffer = new byte[8192];
				// The loop stops at end of stream, where read returns -1.
				for( int n; ( n = is.read( buffer ) ) > 0; ) {
					os.write( buffer, 0, n );
				}
				// Closed before createFromFile so that the whole font is on disk. The second close
				// in finally then does nothing.
				os.close();
				typeface = Typeface.createFromFile( fontFile );
			}
			catch( Exception e ) {
				af_Log.e( CLASS_TAG, "exception loading font " + strName + ": " + e.toString() );
			}
			finally {
				try { is.close(); } catch( Exception e ) { }
				try { if( os != null ) os.close(); } catch( Exception e ) { }
			}
		}
		m_staticTypefaces.put( strName, typeface );
		return typeface;
	}

	// =============================
	// = bitmap effects
	// =============================

	/**
	 * Surround the bitmap with a 1 pixel transparent border, so that its edges are
	 * smoothed by bitmap filtering when it is drawn scaled or rotated.
	 */
	public static Bitmap fixBitmapEdges( Bitmap bitmap ) {
		// The result is 2 pixels larger each way: a 100x50 bitmap gives 102x52, with the content
		// at (1,1). Callers placing it must allow for the offset.
		Bitmap fixed = Bitmap.createBitmap( bitmap.getWidth() + 2, bitmap.getHeight() + 2, Bitmap.Config.ARGB_8888 );
		new Canvas( fixed ).drawBitmap( bitmap, 1, 1, null );
		return fixed;
	}

	/**
	 * Multiply the two bitmaps pixel by pixel (channels and alpha), the second one
	 * being stretched to the size of the first one; e.g. an icon by a round mask.
	 */
	public static Bitmap multiplyBitmaps( Bitmap bm1, Bitmap bm2 ) {
		int nWidth = bm1.getWidth();
		int nHeight = bm1.getHeight();
		// The second bitmap is stretched with filtering to exactly the first one's size, so both
		// pixel arrays line up.
		Bitmap scaled2 = Bitmap.createScaledBitmap( bm2, nWidth, nHeight, true );
		int[] pixels1 = new int[nWidth * nHeight];
		int[] pixels2 = new int[nWidth * nHeight];
		bm1.getPixels( pixels1, 0, nWidth, 0, 0, nWidth, nHeight );
		scaled2.getPixels( pixels2, 0, nWidth, 0, 0, nWidth, nHeight );
		for( int i = 0; i < pixels1.length; i++ ) {
			int c1 = pixels1[i];
			int c2 = pixels2[i];
			// Each channel stays in 0..255. For example, 255 x 128 / 255 = 128, and a mask alpha
			// of 0 clears the pixel.
			pixels1[i] = Color.argb( Color.alpha( c1 ) * Color.alpha( c2 ) / 255,
									 Color.red( c1 ) * Color.red( c2 ) / 255,
									 Color.green( c1 ) * Color.green( c2 ) / 255,
									 Color.blue( c1 ) * Color.blue( c2 ) / 255 );
		}
		return Bitmap.createBitmap( pixels1, nWidth, nHeight, Bitmap.Config.ARGB_8888 );
	}

	/**
	 * Box blur of the given radius, horizontal then vertical.
	 * @return a new bitmap (the given one when the radius is below 1)
	 */
	public static Bitmap blurBitmap( Bitmap bitmap, int nRadius ) {
		// The same instance is returned, not a copy, so a caller must not free it as if it were
		// new.
		if( nRadius < 1 ) {
			return bitmap;
		}
		int nWidth = bitmap.getWidth();
		int nHeight = bitmap.getHeight();
		int[] pixels = new int[nWidth * nHeight];
		bitmap.getPixels( pixels, 0, nWidth, 0, 0, nWidth, nHeight );
		int[] temp = new int[pixels.length];
		// The first pass blurs rows (length nWidth, rows nWidth apart) into temp. The second blurs
		// columns (length nHeight, pixels nWidth apart) back into pixels.
		boxBlur( pixels, temp, nWidth, nHeight, nRadius, 1, nWidth );
		boxBlur( temp, pixels, nHeight, nWidth, nRadius, nWidth, 1 );
		return Bitmap.createBitmap( pixels, nWidth, nHeight, Bitmap.Config.ARGB_8888 );
	}

	// blur nLines lines of nLength pixels, pixels of a line nStep apart, lines nLineStep apart
	private static void boxBlur( int[] src, int[] dst, int nLength, int nLines, int nRadius, int nStep, int nLineStep ) {
		for( int line = 0; line < nLines; line++ ) {
			int base = line * nLineStep;
			for( int i = 0; i < nLength; i++ ) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges rather than padded. With radius 2, pixel 0
				// averages pixels 0..2, so n is 3. The cost is length x (2 x radius + 1) per line.
				for( int k = Math.max( 0, i - nRadius ); k <= Math.min( nLength - 1, i + nRadius ); k++ ) {
					int c = src[base + k * nStep];
					a += Color.alpha( c );
					r += Color.red( c );
					g += Color.green( c );
					b += Color.blue( c );
					n++;
				}
				// n is at least 1, because k = i is always inside the window.
				dst[base + i * nStep] = Color.argb( a / n, r / n, g / n, b / n );
			}
		}
	}

	/**
	 * @return the HSV of the most present hue among the colourful pixels of the bitmap
	 * (the average colour when it has none); a new array the caller may change
	 */
	public static float[] getDominantBitmapColor( Bitmap bitmap ) {
		// Scaling to 32x32 caps the work at 1024 pixels whatever the bitmap size.
		Bitmap small = Bitmap.createScaledBitmap( bitmap, 32, 32, true );
		int[] pixels = new int[32 * 32];
		small.getPixels( pixels, 0, 32, 0, 0, 32, 32 );

		float[] weights = new float[HUE_BUCKETS];
		float[][] sums = new float[HUE_BUCKETS][3];
		float[] hsv = new float[3];
		float[] avgHSV = new float[3];
		int nOpaque = 0;
		for( int pixel : pixels ) {
			// Pixels under half alpha count neither for the hue nor for the average.
			if( Color.alpha( pixel ) < 128 ) {
				continue;
			}
			Color.colorToHSV( pixel, hsv );
			avgHSV[1] += hsv[1];
			avgHSV[2] += hsv[2];
			nOpaque++;

			// bright, saturated pixels count most
			float fWeight = hsv[1] * hsv[2];
			// The hue is in 0..360, so 355 gives 35.5, which becomes bucket 35. The modulo puts a
			// hue of 360 in bucket 0.
			int nBucket = (int)( hsv[0] * HUE_BUCKETS / 360.0f ) % HUE_BUCKETS;
			weights[nBucket] += fWeight;
			for( int i = 0; i < 3; i++ ) {
				// The sums are weighted, so the result is the weighted mean HSV of the winning
				// bucket.
				sums[nBucket][i] += hsv[i] * fWeight;
			}
		}

		// Ties go to the lowest bucket.
		int nBest = 0;
		for( int i = 1; i < HUE_BUCKETS; i++ ) {
			if( weights[i] > weights[nBest] ) {
				nBest = i;
			}
		}
		// The weight is 0 when no pixel is opaque enough, or when every one has zero saturation or
		// value (grey, black, white).
		if( weights[nBest] > 0 ) {
			return new float[] { sums[nBest][0] / weights[nBest], sums[nBest][1] / weights[nBest], sums[nBest][2] / weights[nBest] };
		}
		// The fallback keeps hue 0. A fully transparent bitmap gives {0, 0, 0}.
		if( nOpaque > 0 ) {
			avgHSV[1] /= nOpaque;
			avgHSV[2] /= nOpaque;
		}
		return avgHSV;
	}

	public static int getTextHeight( CharSequence text, TextPaint paint, int nWidth ) {
		// Height of the text wrapped at nWidth pixels, with no extra line spacing.
		return new StaticLayout( text, paint, nWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false ).getHeight();
	}

	/**
	 * Quadratic ease-out of an animation factor from 0 to 1.
	 */
	public static float applyEaseOut( float f ) {
		// For example, 0.5 gives 0.75. 0 and 1 map to themselves, and the speed falls to 0 at the
		// end.
		return 1.0f - ( 1.0f - f ) * ( 1.0f - f );
	}

	// =============================
	// = texts
	// =============================

	public static String getFreePriceText() {
		return "FREE";
	}

	public static boolean canDrawPriceString( String strPrice ) {
		// A price made only of spaces counts as absent.
		return strPrice != null && strPrice.trim().length() > 0;
	}

	public static synchronized void setDefaultActionButtonText( String strText, boolean bFreeApp ) {
		if( bFreeApp ) {
			m_strFreeActionButtonText = strText;
		}
		else {
			m_strPaidActionButtonText = strText;
		}
	}

	public static synchronized String getActionButtonText( boolean bFreeApp ) {
		return bFreeApp ? m_strFreeActionButtonText : m_strPaidActionButtonText;
	}

	/**
	 * The no-argument form always gives the paid-app text.
	 */
	public static String getActionButtonText() {
		return getActionButtonText( false );
	}

	// =============================
	// = app category
	// =============================

	/**
	 * @return the app's category as a code: upper case, words joined by '_' (e.g. GAME_PUZZLE)
	 */
	public static String getAppCategoryCode( App app ) {
		String strCategory = app.getCategory();
		if( strCategory == null ) {
			return "";
		}
		// For example, " Game - Puzzle " gives GAME_PUZZLE: each run of other characters becomes
		// one '_'. Locale.US keeps the upper-casing the same whatever the device locale.
		return strCategory.trim().toUpperCase( Locale.US ).replaceAll( "[^A-Z0-9]+", "_" );
	}

	/**
	 * @return the name (without extension) of the background picture of a category code
	 */
	public static String getAppCategoryBackground( String strCategoryCode ) {
		// Any code starting with GAME (GAMES, GAME_PUZZLE) gets bg_game. An empty code, meaning no
		// category, gets bg_app.
		return strCategoryCode.startsWith( "GAME" ) ? "bg_game" : "bg_app";
	}

	// =============================
	// = device and store
	// =============================

	public static boolean areLandscapeAdsAllowed() {
		// Always true, so isTabletDevice depends only on the diagonal.
		return true;
	}

	public static int getScreenDims( Context context, boolean bWidth ) {
		DisplayMetrics dm = getDisplayMetrics( context );
		return bWidth ? dm.widthPixels : dm.heightPixels;
	}

	/**
	 * A tablet has a screen diagonal of 6.5 inches or more, as the SDK reports the device type.
	 */
	public static boolean isTabletDevice( Context context ) {
		DisplayMetrics dm = getDisplayMetrics( context );
		// Pixels divided by dpi gives inches. For example, 1200x1920 at 240 dpi is 5 x 8 in, a
		// diagonal of 9.43, so a tablet.
		double x = Math.pow( dm.widthPixels / dm.xdpi, 2 );
		double y = Math.pow( dm.heightPixels / dm.ydpi, 2 );
		return Math.sqrt( x + y ) >= 6.5 && areLandscapeAdsAllowed();
	}

	private static DisplayMetrics getDisplayMetrics( Context context ) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)( context.getSystemService( Context.WINDOW_SERVICE ) );
		wm.getDefaultDisplay().getMetrics( dm );
		return dm;
	}

	/**
	 * @return the ad format number sent with the tracked events
	 */
	public static int getEventAdFormat( Ad.AFFlatAdType flatType ) {
		// These numbers go into utm_medium of the store referrer; the Sushi test expects 8. Other
		// types give 0, and a null type throws NullPointerException from the switch.
		switch( flatType ) {
			case AFFlatAdTypeSushi:			return 8;
			case AFFlatAdTypeUraMaki:		return 9;
			case AFFlatAdTypeSashimi_gm:	return 10;
			case AFFlatAdTypeSashimi_ge:	return 11;
			case AFFlatAdTypeSashimi_c:		return 12;
			default:						return 0;
		}
	}

	/**
	 * Open the app's page in the store, the campaign, ad format and app id as referrer.
	 */
	public static void launchAppInStore( Context context, long nAppId, String strPackageName, Ad.AFFlatAdType flatType, long nCampaignId ) {
		// The referrer is encoded as one value, so its '&' and '=' don't split the store query
		// (utm_source%3D...).
		String strReferrer = "utm_source=norvinex&utm_medium=" + getEventAdFormat( flatType ) +
							 "&utm_campaign=" + nCampaignId + "&utm_content=" + nAppId;
		String strQuery = "details?id=" + strPackageName;
		try {
			strQuery += "&referrer=" + URLEncoder.encode( strReferrer, "UTF-8" );
		}
		catch( Exception e ) {
			// UTF-8 is always there
		}
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://" + strQuery ) );
		// Needed when the context is not an Activity.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		try {
			context.startActivity( intent );
		}
		catch( ActivityNotFoundException e ) {
			// no store app: open the store web page
			intent.setData( Uri.parse( "https://play.google.com/store/apps/" + strQuery ) );
			context.startActivity( intent );
		}
	}

	// =============================
	// = JSON
	// =============================

	/**
	 * Serialise an object to JSON: its fields (superclass ones too) by name, null ones left out.
	 */
	public static String asJSonStr( Object object ) {
		try {
			// Returns null only on an exception. A null object gives "null".
			return String.valueOf( toJSon( object ) );
		}
		catch( Exception e ) {
			af_Log.e( CLASS_TAG, "exception serialising to JSON: " + e.toString() );
			return null;
		}
	}

	private static Object toJSon( Object object ) throws Exception {
		// A null value put into a JSONObject removes the key, which is how null fields and map
		// values are left out.
		if( object == null || object instanceof String || object instanceof Number || object instanceof Boolean ) {
			return object;
		}
		if( object instanceof Character || object instanceof Enum ) {
			return object.toString();
		}
		if( object instanceof Map ) {
			JSONObject json = new JSONObject();
			for( Map.Entry<?, ?> entry : ( (Map<?, ?>)object ).entrySet() ) {
				json.put( String.valueOf( entry.getKey() ), toJSon( entry.getValue() ) );
			}
			return json;
		}
		if( object instanceof Collection ) {
			JSONArray json = new JSONArray();
			for( Object item : (Collection<?>)object ) {
				json.put( toJSon( item ) );
			}
			return json;
		}
		if( object.getClass().isArray() ) {
			JSONArray json = new JSONArray();
			for( int i = 0; i < Array.getLength( object ); i++ ) {
				json.put( toJSon( Array.get( object, i ) ) );
			}
			return json;
		}
		String strClass = object.getClass().getName();
		// Platform objects such as Date or Uri are written as their toString, not walked field by
		// field.
		if( strClass.startsWith( "java." ) || strClass.startsWith( "android." ) ) {
			return object.toString();
		}
		JSONObject json = new JSONObject();
		// The walk goes from the subclass up. Because of the json.has check, a subclass field
		// hides a superclass field of the same name.
		for( Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass() ) {
			for( Field field : c.getDeclaredFields() ) {
				int modifiers = field.getModifiers();
				// Static, transient and compiler-made fields (such as an inner class's outer
				// reference) are skipped. The graph must have no cycles, since nothing here stops
				// the recursion.
				if( Modifier.isStatic( modifiers ) || Modifier.isTransient( modifiers ) || field.isSynthetic() || json.has( field.getName() ) ) {
					continue;
				}
				// Needed to read private fields.
				field.setAccessible( true );
				json.put( field.getName(), toJSon( field.get( object ) ) );
			}
		}
		return json;
	}
}
