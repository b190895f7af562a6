/*
 * Shows a full-screen modal ad for an app. The ad has a tinted background that scrolls with tilt,
 * a rotated device frame with the app screenshot mapped into it in perspective, and the icon,
 * name, category, tagline, star rating, an action button and a close button. The constructor reads
 * the ad data, loads assets, hides the status and action bars, registers for the accelerometer,
 * and starts a worker thread that tints the background and then flags the view ready.
 * onSizeChanged lays out every element by scaling rects from fixed reference canvases, and
 * dispatchDraw plays a 1.5-second startup animation from those rects. Taps and the back key go
 * through onAdDismissed, which fades the view out and calls finish to restore the window and
 * report the dismissal.
 */
package com.norvinex.adUnitJAR.display;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAdDisplayEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;
import com.caverock.androidsvg.SVG;

import java.util.HashMap;
import java.util.List;

/**
 * 
 * This class is an Android View that displays an interactive modal advertisement.
 *
 */
public class AFSushiView extends View implements SensorEventListener
{
	
	private static final String CLASS_TAG = "AFAdSDK.AFSushiView";
	
	private static final boolean HIDE_STATUS_BAR = true;
	
	/**
	 * Screen orientation relative to the device's natural axis, used only to choose which
	 * accelerometer axis and sign drive the background tilt.
	 */
	private enum AFSushiOrientation
	{
		SUSHI_PORTRAIT,
		SUSHI_LANDSCAPE,
		SUSHI_REVERSE_PORTRAIT,
		SUSHI_REVERSE_LANDSCAPE
	}

	/**
	 * Picks the side that absorbs the difference when a bitmap rect is shrunk or grown to match
	 * the bitmap's aspect ratio: LEFT_TOP keeps the left or top edge, RIGHT_BOTTOM keeps the right
	 * or bottom edge, CENTER splits it.
	 */
	private enum AFSushiElemAlignment
	{
		SUSHI_ELEM_LEFT_TOP,
		SUSHI_ELEM_CENTER,
		SUSHI_ELEM_RIGHT_BOTTOM
	}
	
	// general modal ad attributes
	private Context m_context;
	/**
	 * Receives the tracked events (100 displayed, 101 action, 102 or 107 dismissed) and the final
	 * onModalAdFinished call from finish.
	 */
	private AFAdSDKPrivateAdDisplayEvents m_adDisplayEvents;
	private long m_nAdAppId;
	private long m_nCampaignId;
	private boolean m_bFinished;
	/**
	 * True when the window was not fullscreen before this view set FLAG_FULLSCREEN, so finish
	 * clears the flag only if this view added it.
	 */
	private boolean m_bStatusBarHidden;
	/**
	 * True when the action bar was showing and this view hid it; finish shows it again only in
	 * that case.
	 */
	private boolean m_bActionBarHidden;
	/**
	 * Set by the first onAdDismissed call so that later taps, back presses or action clicks cannot
	 * start a second fade-out or send a second dismissal event.
	 */
	private boolean m_bClosing;

	// app data
	private String m_strAdAppName;
	private String m_strAdAppCategory;
	private String m_strAdAppDetails;
	private String m_strAdAppPrice;
	/**
	 * True when the price was missing or "0"; it selects the action button text and replaces the
	 * price with the free-price text.
	 */
	private boolean m_bIsFreeApp;
	private String m_strAdAppPackageName;
	/**
	 * Stays 0 when no rating is given or it fails to parse, which hides the stars because they are
	 * drawn only at 4.0 or above.
	 */
	private double m_userRating;
	
	// safety flags and variables
	private boolean m_ready;
	/**
	 * Set by onSizeChanged; dispatchDraw draws nothing until the layout rects exist.
	 */
	private boolean m_bSizeKnown;
	private boolean m_bFirstFrameDrawn;
	private boolean m_bStartupAnimsPlayed;
	/**
	 * Uptime when the worker thread set m_ready. All startup animation times in dispatchDraw count
	 * from this instant, not from construction.
	 */
	private long m_nStartSysTime;
	
	// size and rects
	private int m_nTiltRange = DEFAULT_TILT_RANGE;
	
	/**
	 * Position and size of the visible part of the view in window coordinates, from
	 * getGlobalVisibleRect. Every layout helper scales reference rects into this area.
	 */
	private int m_nViewX;
	private int m_nViewY;
	private int m_nViewWidth;
	/**
	 * The visible height minus 20 pixels, so layout rects are scaled into a slightly shorter area
	 * than the view.
	 */
	private int m_nViewHeight;
	/**
	 * Full view size from onSizeChanged, used to size the background, which spans the whole view
	 * plus m_nTiltRange extra pixels of width.
	 */
	private int m_nTotalViewWidth;
	private int m_nTotalViewHeight;

	private boolean m_bTabletDevice;
	private boolean m_bLandscapeDevice;
	
	private int m_nDeviceAnimType; // 0 = slide from left, 1 = slide from right, 2 = slide from bottom
	/**
	 * Resting rotation in degrees of the device frame for the current layout case; dispatchDraw
	 * adds an animated offset to it during the slide-in.
	 */
	private float m_fTargetDeviceZAngle;
	
	/**
	 * Layout rects in view coordinates, rebuilt by every onSizeChanged call and read by
	 * dispatchDraw and onTouchEvent.
	 */
	private Rect m_rcActionButton;
	private Rect m_rcAppIcon;
	private Rect m_rcAppHeaderText;
	private Rect m_rcAppDetailsText;
	private Rect m_rcDevice;
	private Rect m_rcCloseButton;

	private Rect m_rcAdBadge;

	// gesture detection
	private boolean m_bActionButtonPushed;
	private boolean m_bCloseButtonPushed;
	
	// accelerometer
	static final float ACCELEROMETER_ALPHA = 0.2f;
	/**
	 * Extra background width, in pixels, that tilt can scroll through; onSizeChanged raises it to
	 * 80 for views at least 1000 pixels wide.
	 */
	static final int DEFAULT_TILT_RANGE = 50;
	/**
	 * Low-pass filtered accelerometer values, with ACCELEROMETER_ALPHA as the smoothing weight. It
	 * is null until the first sample, which then seeds the filter as-is.
	 */
	private float[] m_accelVals;
	/**
	 * Horizontal background scroll in pixels, from 0 to m_nTiltRange. dispatchDraw clamps it again
	 * before use.
	 */
	private float m_tilt = 0;
	private boolean m_bListeningToSensor;

	// painting-wide paints
	private Paint m_backgroundPaint;
	private Paint m_imagePaint;
	
	// text-wide paints
	private TextPaint m_appNameTextPaint, m_appCategoryTextPaint, m_appDetailsTextPaint;
	private Paint m_actionButtonNormalPaint, m_actionButtonPushedPaint;
	private TextPaint m_actionButtonTextPaint;
	/**
	 * Hue, saturation and value of the icon's dominant color, with the value forced to 0.6. It is
	 * written by the worker thread and read on the first frame to pick the action button colors.
	 */
	private float m_iconDominantHSV[];
	
	
	// images and bitmaps
	private BitmapDrawable m_backgroundImage;
	private BitmapDrawable m_adBadgeImage;
	private BitmapDrawable m_starsImage;
	/**
	 * Device frame bitmap for the current layout. It is reloaded in onSizeChanged, with the old
	 * one disposed first, and disposed in finish.
	 */
	private BitmapDrawable m_curDeviceImage;
	
	/**
	 * Close button vector art. onSizeChanged renders it into bitmaps sized to m_rcCloseButton, so
	 * it scales with the layout.
	 */
	private SVG m_closeButtonNormalSVG;
	private SVG m_closeButtonDownSVG;

	/**
	 * Raster copies of the close button SVGs at the current close button size. dispatchDraw skips
	 * drawing while they are null, before the first size change.
	 */
	private BitmapDrawable m_closeButtonNormalImage;
	private BitmapDrawable m_closeButtonDownImage;
	
	/**
	 * True only when a screenshot was supplied and it is wider than tall. The default screenshot
	 * always counts as portrait content.
	 */
	private boolean m_bAdIsLandscape;
	private BitmapDrawable m_screenshotImage;
	private BitmapDrawable m_iconImage;
	
	// typefaces
	private Typeface m_normalTypeface, m_boldItalicCondensedTypeface, m_blackTypeface;
	
	// constructor
	@SuppressLint("NewApi")
	@TargetApi(19)
	public
	AFSushiView(Context context, Ad ad, Bitmap adIconBitmap, Bitmap adScreenshotBitmap, 
			AFAdSDKPrivateAdDisplayEvents adDisplayEvents)
	{
		// The context must be an Activity; the window, action bar and runOnUiThread calls below
		// cast it without a check.
		super(context);
		
		af_Log.p(CLASS_TAG, "begin AFSushiView constructor: " + System.currentTimeMillis());
		
		//
		// first off, hang on to the ad events delegate and display events
		// also set up focus, to get the key-up events
		//
		
		m_context = context;
		m_adDisplayEvents = adDisplayEvents;
		m_nAdAppId = ad.getApp().getId();
		m_nCampaignId = ad.getUid();
		
		// Focus is needed so onKeyUp receives the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		//
		// set the fullscreen flag and hide the action bar
		//
		
		Window appWindow = ((Activity)m_context).getWindow();
		// Both branches record and set the fullscreen flag; the action bar is only touched from
		// API 16 on.
		if (Build.VERSION.SDK_INT < 16)
		{
			// Records the state before changing it, so finish can undo only what this view did.
			m_bStatusBarHidden = ((appWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
			appWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			m_bStatusBarHidden = ((appWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
			appWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
			// hide the action bar, remembering whether it was showing
			ActionBar actionBar = ((Activity)m_context).getActionBar();
			if (actionBar != null) {
				// Remember whether the bar was showing before hiding it, so finish can restore it.
				m_bActionBarHidden = actionBar.isShowing();
				actionBar.hide();
			}
		}
		
		//
		// get the ad variables out of the ad
		//
		
		m_strAdAppName = ad.getApp().getDisplayableTitle();
		// Null text fields become empty strings so the StaticLayouts in dispatchDraw never get
		// null text.
		if (m_strAdAppName == null) m_strAdAppName = "";
		
		m_strAdAppCategory = ad.getApp().getCategory();
		if (m_strAdAppCategory == null) m_strAdAppCategory = "";
		
		m_strAdAppDetails = ad.getApp().getTagline();
		if (m_strAdAppDetails == null) m_strAdAppDetails = "";
		
		m_strAdAppPrice = ad.getApp().getPrice();
		m_bIsFreeApp = false;
		// A missing price or the string "0" marks the app as free. Other strings such as "0.00"
		// keep their text and stay non-free.
		if (m_strAdAppPrice == null || m_strAdAppPrice.equalsIgnoreCase("0"))
		{
			m_strAdAppPrice = AFUtils.getFreePriceText();
			m_bIsFreeApp = true;
		}

		m_strAdAppPackageName = ad.getApp().getPkgName();
		m_userRating = 0;
		// The average user rating is preferred, with the plain rating as a fallback.
		String userRating = ad.getApp().getAverageUserRating();
		if (userRating == null) userRating = ad.getApp().getRating();
		if (userRating != null)
		{
			try
			{
				// A value that does not parse leaves the rating at 0, so no stars are drawn.
				m_userRating = Double.parseDouble(userRating);
			}
			catch (Exception e)
			{
				;
			}
		}
		af_Log.d(CLASS_TAG, "user rating: " + m_userRating);
		
		// we will set the actual total width / height on onSizeChanged
		
		//
		// load the static resources
		//
		
		// paints
		m_backgroundPaint = new Paint();
		m_imagePaint = new Paint();
		m_imagePaint.setColor(Color.WHITE);
		m_imagePaint.setAntiAlias(true);
		m_imagePaint.setFilterBitmap(true);
		m_appNameTextPaint = new TextPaint();
		m_appNameTextPaint.setColor(Color.WHITE);
		m_appNameTextPaint.setAntiAlias(true);
		m_appCategoryTextPaint = new TextPaint();
		m_appCategoryTextPaint.setColor(0xffcbcbcb);
		m_appCategoryTextPaint.setAntiAlias(true);
		m_appDetailsTextPaint = new TextPaint();
		m_appDetailsTextPaint.setColor(Color.WHITE);
		m_appDetailsTextPaint.setAntiAlias(true);
		m_actionButtonNormalPaint = new Paint();
		m_actionButtonNormalPaint.setAntiAlias(true);
		m_actionButtonPushedPaint = new Paint();
		m_actionButtonPushedPaint.setAntiAlias(true);
		m_actionButtonTextPaint = new TextPaint();
		m_actionButtonTextPaint.setColor(Color.WHITE);
		m_actionButtonTextPaint.setAntiAlias(true);
		
		// background
		String strCategoryCode = AFUtils.getAppCategoryCode(ad.getApp());
		String strAppCategoryBackground = AFUtils.getAppCategoryBackground(strCategoryCode);
		af_Log.d(CLASS_TAG, "app category: " + ad.getApp().getCategory() + ", code: " + strCategoryCode + ", background: " + strAppCategoryBackground);
		
		// The background image is picked by the app's category code and tinted later by the worker
		// thread.
		m_backgroundImage = AFUtils.loadStaticBitmap(context, strAppCategoryBackground + ".jpg");
		
		// other resources
		m_adBadgeImage = AFUtils.loadStaticBitmap(context, "adbadgedark.png");
		m_starsImage = AFUtils.loadStaticBitmap(context, "stars.png");
		m_curDeviceImage = null;

		m_closeButtonNormalSVG = AFUtils.loadStaticSVG(context, "cross.svg");
		m_closeButtonDownSVG = AFUtils.loadStaticSVG(context, "cross_pushed.svg");

		m_adBadgeImage = AFUtils.loadStaticBitmap(m_context, "adbadgedark.png");

		// Landscape content is decided by the screenshot's own aspect ratio, for example 1280x720
		// gives true and 720x1280 gives false.
		m_bAdIsLandscape = (adScreenshotBitmap != null && adScreenshotBitmap.getWidth() > adScreenshotBitmap.getHeight());
		if (adScreenshotBitmap != null)
			af_Log.d(CLASS_TAG, "Screenshot: " +adScreenshotBitmap.getWidth() + "x" + adScreenshotBitmap.getHeight());
		af_Log.d(CLASS_TAG, "Landscape ad: " + m_bAdIsLandscape);
		
		if (adScreenshotBitmap != null)
		{
			// A supplied screenshot goes through AFUtils.fixBitmapEdges before use; without one, a
			// bundled default screenshot is loaded.
			m_screenshotImage = new BitmapDrawable(context.getResources(), AFUtils.fixBitmapEdges(adScreenshotBitmap));
		}
		else
		{
			m_screenshotImage = AFUtils.loadStaticBitmap(context, "default_screenshot.jpeg");
		}
		// Filtering and anti-aliasing smooth the screenshot when it is warped by the perspective
		// matrix in dispatchDraw.
		m_screenshotImage.setFilterBitmap(true);
		m_screenshotImage.setAntiAlias(true);
				
		//
		// load some static config data
		//
		
	    // reverse orientation table
	    int[] reverseOrientation = { 1, 2, 0, 2, 1, 0, 1, 2, 0, 2, 0, 1, 2, 1, 0, 1, 2 };

		// Placeholder values; onSizeChanged sets the real device type, orientation and animation
		// type once the size is known.
		m_bLandscapeDevice = false;
		m_bTabletDevice = false;
		
	    m_nDeviceAnimType = 0;
		BitmapDrawable iconImage;
		if (adIconBitmap != null)
			iconImage = new BitmapDrawable(context.getResources(), adIconBitmap);
		else
			iconImage = AFUtils.loadStaticBitmap(context, "default_icon.png");
		af_Log.p(CLASS_TAG, "AFSushiView constructor before AFUtils.multiplyBitmaps: " + System.currentTimeMillis());
		// The icon falls back to a bundled default, so m_iconImage is never null for the worker
		// thread and layout code.
		m_iconImage = iconImage;
		
		// fonts
		m_normalTypeface = AFUtils.loadStaticTypeface(context, "affont.ttf");
		m_boldItalicCondensedTypeface = AFUtils.loadStaticTypeface(context, "affontbolditaliccondensed.ttf");
		m_blackTypeface = AFUtils.loadStaticTypeface(context, "affontblack.ttf");

		// A typeface that fails to load leaves the paint on its default typeface.
		if (m_normalTypeface != null)
		{
			m_appNameTextPaint.setTypeface(m_normalTypeface);
			m_appCategoryTextPaint.setTypeface(m_normalTypeface);
		}
		if (m_boldItalicCondensedTypeface != null)
		{
			m_appDetailsTextPaint.setTypeface(m_boldItalicCondensedTypeface);
		}
		if (m_blackTypeface != null)
		{
			m_actionButtonTextPaint.setTypeface(m_blackTypeface);
		}
		
		//
		// fine-tune the background color
		//
		
		final AFSushiView view = this;
		// Finding the dominant icon color runs off the UI thread. dispatchDraw shows nothing until
		// this thread sets m_ready.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				af_Log.p(CLASS_TAG, "AFSushiView constructor before AFUtils.getDominantBitmapColor: " + System.currentTimeMillis());
				// Reads the icon bitmap and returns the dominant color as an HSV array.
				m_iconDominantHSV = AFUtils.getDominantBitmapColor(m_iconImage.getBitmap());
				// Fixing the value at 0.6 keeps the tint equally dim whatever the icon's
				// brightness; only hue and saturation come from the icon.
				m_iconDominantHSV[2] = 0.6f;
				// The lighting filter multiplies each background pixel's channels by the tint
				// color.
				m_backgroundPaint.setColorFilter(new LightingColorFilter(Color.HSVToColor(m_iconDominantHSV), 1));
				af_Log.p(CLASS_TAG, "AFSushiView constructor after AFUtils.getDominantBitmapColor: " + System.currentTimeMillis());
				
				// Locks on the view, as dispatchDraw does when reading m_ready. The start time is
				// set before the ready flag, so the first ready frame sees a valid start time.
				synchronized(view)
				{
					m_nStartSysTime = SystemClock.uptimeMillis();
					m_ready = true;
					((Activity)m_context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Invalidates on the UI thread to trigger the first real frame, which
							// starts the startup animation.
							invalidate();
						}
					});
				}
			}
		};
		thread.start();
		
		//
		// now do the events and accelerometer stuff
		//
		
		// first the pre-display events
		
		final AFAdSDKEventsDelegate adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
		// The single delegate and every delegate in the SDK's list all get the pre-display
		// callback before the view fades in.
		if (adEventsDelegate != null)
			adEventsDelegate.onModalAdPreDisplay();
		// The same calls go to the SDK's list of delegates, then SDK event 10 is reported.
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for (AFAdSDKEventsDelegate delegate : adEventsDelegateList)
			delegate.onModalAdPreDisplay();
		((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(10);
			
		// now set up the accelerometer stuff
		m_tilt = 0;
		// Registration failures are only logged; the ad still shows but the background never
		// tilts.
		try
		{
			SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			m_bListeningToSensor = true;
		}
		catch(Exception e)
		{
			af_Log.d(CLASS_TAG, "exception registering to accelerometer: " + e.toString());
		}
		
		// fade-in animation
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		// A 500 ms fade-in of the whole view. It runs alongside the frame-by-frame startup
		// animation in dispatchDraw.
		alphaAnim.setDuration(500);
		alphaAnim.setInterpolator(new DecelerateInterpolator());
		// fillAfter keeps the view at full opacity after the fade-in ends.
		alphaAnim.setFillAfter(true);
		alphaAnim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			// Sends the displayed callbacks, SDK event 11 and tracked event 100 with app id,
			// campaign id and ad format, once the fade-in completes.
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// then the post-display events
				if (adEventsDelegate != null)
					adEventsDelegate.onModalAdDisplayed();
				
				List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
				for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
					curDelegate.onModalAdDisplayed();
				
				((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(11);
				
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
				parameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
				parameters.put("ad_format", ((Integer)AFUtils.getEventAdFormat(getFlatAdType())).toString());
				m_adDisplayEvents.trackEvent(100, parameters);
				
			}

			@Override
			public void onAnimationRepeat(
					Animation animation
					)
			{
			}
			
		});
		
		// Runs the fade-in animation built above.
		startAnimation(alphaAnim);

		af_Log.p(CLASS_TAG, "end AFSushiView constructor: " + System.currentTimeMillis());
		
	}
	
	/**
	 * Tears the ad down after the fade-out. It stops the accelerometer, detaches the view, sends
	 * the dismissed callbacks and SDK event 13, marks the view finished, tells the display events
	 * owner the ad is done, frees the device bitmap, and restores the window flags. It is reached
	 * from the end of the fade-out started in onAdDismissed.
	 */
	@SuppressLint("NewApi")
	@TargetApi(19)
	void finish()
	{
		// The parent is read before removeView, which detaches this view from it.
		ViewGroup parent = (ViewGroup)getParent();
		final AFAdSDKEventsDelegate adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
		
		// Uses the same lock as pause, resume and onSensorChanged, so a sensor callback cannot run
		// while the listener is being removed.
		synchronized(this)
		{
			if (m_bListeningToSensor && m_context != null)
			{
				try
				{
					SensorManager sensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
					sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
					m_bListeningToSensor = false;
				}
				catch(Exception e)
				{
					af_Log.d(CLASS_TAG, "exception unregistering from accelerometer: " + e.toString());
				}
			}
		}

		// A view that was never added has no parent, and removal is skipped.
		if (parent != null)
			parent.removeView(this);

		if (adEventsDelegate != null)
			adEventsDelegate.onModalAdDismissed();
		
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
			curDelegate.onModalAdDismissed();

		((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(13);
		
		// From here dispatchDraw returns at once, so no frame uses the device bitmap disposed just
		// below.
		m_bFinished = true;
		m_adDisplayEvents.onModalAdFinished(m_nAdAppId);
		
		// Frees the device frame bitmap through AFUtils and clears the reference.
		AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
		m_curDeviceImage = null;

		// clean up the fullscreen flag and restore the action bar
		Window appWindow = ((Activity)m_context).getWindow();
		// Restores only what the constructor changed, using the two flags recorded there.
		if (Build.VERSION.SDK_INT < 16)
		{
			if (m_bStatusBarHidden)
				appWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			if (m_bStatusBarHidden)
				appWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// m_bActionBarHidden can only be true on API 16 and up, where the constructor found a
			// showing action bar.
			if (m_bActionBarHidden)
			{
				ActionBar actionBar = ((Activity)m_context).getActionBar();
				actionBar.show();
			}
		}
	}
	
	/**
	 * Ad format of this view. It is passed to AFUtils.getEventAdFormat for tracked events and to
	 * the store launch.
	 */
	Ad.AFFlatAdType getFlatAdType()
	{
		return Ad.AFFlatAdType.AFFlatAdTypeSushi;
	}
	
	/**
	 * Stops tilt updates while paused and resets m_tilt to 0, so the background rests at its
	 * leftmost scroll position.
	 */
	public void pause()
	{
		synchronized(this)
		{
			if (m_bListeningToSensor && m_context != null)
			{
				try
				{
					SensorManager sensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
					sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
					m_bListeningToSensor = false;
					
					// Set inside the try, so a failed unregister leaves the previous tilt in
					// place.
					m_tilt = 0;
				}
				catch(Exception e)
				{
					af_Log.d(CLASS_TAG, "exception unregistering from accelerometer: " + e.toString());
				}
			}
		}
	}
	
	/**
	 * Registers the accelerometer again if pause or finish removed it. The check on
	 * m_bListeningToSensor keeps it from registering twice.
	 */
	public void resume()
	{
		synchronized(this)
		{
			if (!m_bListeningToSensor && m_context != null)
			{
				try
				{
					SensorManager sensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
					sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
					m_bListeningToSensor = true;
				}
				catch(Exception e)
				{
					af_Log.d(CLASS_TAG, "exception registering to accelerometer: " + e.toString());
				}
			}
		}
	}
		
	/**
	 * Turns a filtered accelerometer sample into a background scroll offset. It works out the
	 * screen orientation relative to the device's natural axis, takes the axis that points
	 * sideways on screen, scales and clamps it, maps it to 0..m_nTiltRange, and redraws only when
	 * the offset moves by at least one pixel.
	 */
	@SuppressLint("InlinedApi")
	public void onAccelerometerChanged(float x, float y, float z)
	{
		if (m_context != null)
		{
			// use the orientation constants on the left, as it will
			// be used for interpreting the "real" X and Y vectors
			WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
	  	    // The rotation is relative to the display's natural orientation, which may be portrait
	  	    // or landscape depending on the device.
	  	    Display display = wm.getDefaultDisplay();
	  	    int rotation = display.getRotation();
	  	    
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			
			AFSushiOrientation orientation;
			// When rotation 0 or 180 gives a tall display, or 90 or 270 gives a wide one, the
			// natural orientation is portrait. Otherwise it is landscape, and rotation 0 already
			// means landscape, handled by the second switch.
			if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
					((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height))
			{
		        switch (rotation) 
		        {
		          case Surface.ROTATION_0:
		            orientation = AFSushiOrientation.SUSHI_PORTRAIT;
		            break;
		          case Surface.ROTATION_90:
		            orientation = AFSushiOrientation.SUSHI_LANDSCAPE;
		            break;
		          case Surface.ROTATION_180:
		            orientation = AFSushiOrientation.SUSHI_REVERSE_PORTRAIT;
		            break;
		          case Surface.ROTATION_270:
		            orientation = AFSushiOrientation.SUSHI_REVERSE_LANDSCAPE;
		            break;
		          default:
		            orientation = AFSushiOrientation.SUSHI_PORTRAIT;
		            break;
		        }
			}
			else
			{
				// Natural landscape devices: each rotation is shifted by one step, so for example
				// ROTATION_90 counts as portrait.
				switch(rotation)
				{
		          case Surface.ROTATION_0:
		            orientation = AFSushiOrientation.SUSHI_LANDSCAPE;
		            break;
		          case Surface.ROTATION_90:
		            orientation = AFSushiOrientation.SUSHI_PORTRAIT;
		            break;
		          case Surface.ROTATION_180:
		            orientation = AFSushiOrientation.SUSHI_REVERSE_LANDSCAPE;
		            break;
		          case Surface.ROTATION_270:
		            orientation = AFSushiOrientation.SUSHI_REVERSE_PORTRAIT;
		            break;
		          default:
		            orientation = AFSushiOrientation.SUSHI_LANDSCAPE;
		            break;
				}
			}
			
			float fCorrectedTilt;
			// Picks the accelerometer axis along the current screen width, with the sign set so
			// tilting toward the same screen side always moves the background the same way.
			switch(orientation)
			{
				case SUSHI_PORTRAIT:            fCorrectedTilt = -x; break;
				case SUSHI_LANDSCAPE:           fCorrectedTilt = y; break;
				case SUSHI_REVERSE_PORTRAIT:    fCorrectedTilt = x; break;
				case SUSHI_REVERSE_LANDSCAPE:   fCorrectedTilt = -y; break;
				default:                        fCorrectedTilt = 0; break;
			}
			
			// Dividing by 5 and clamping gives -1..1, so about 5 m/s² of sideways gravity already
			// reaches full scroll.
			fCorrectedTilt /= 5;
			if (fCorrectedTilt < -1) fCorrectedTilt = -1;
			if (fCorrectedTilt > 1) fCorrectedTilt = 1;
			
			// Maps -1..1 onto m_nTiltRange..0; the halves use integer division. With range 50,
			// portrait x = 2.5 gives -0.5 and a tilt of 0.5*25+25 = 37.5.
			fCorrectedTilt = -fCorrectedTilt * (m_nTiltRange/2) + m_nTiltRange/2;
			// Changes under one pixel are ignored, so small sensor noise does not trigger a redraw
			// on every sample.
			if (Math.abs(fCorrectedTilt - m_tilt) >= 1.0f)
			{
				m_tilt = fCorrectedTilt;
				
				invalidate();
			}
	    }
	}
	
	/**
	 * Starts the dismissal. It tracks event 102 when bByUser is true (close button or back key)
	 * and 107 otherwise (after the action button), then on the UI thread sends the pre-dismiss
	 * callbacks and SDK event 12 and fades the view out over 250 ms before calling finish.
	 */
	public void onAdDismissed(boolean bByUser)
	{
		// Only the first call has any effect; later calls return here.
		if (m_bClosing)
			return;
		m_bClosing = true;
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
		parameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
		parameters.put("ad_format", ((Integer)AFUtils.getEventAdFormat(getFlatAdType())).toString());
		
		// The tracking call runs on the caller's thread before the UI work is posted.
		if (bByUser)
			m_adDisplayEvents.trackEvent(102, parameters);
		else
			m_adDisplayEvents.trackEvent(107, parameters);

		((Activity)m_context).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// pre-dismiss events
				AFAdSDKEventsDelegate adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
				// The single delegate and each listed delegate get the pre-dismiss callback before
				// the fade-out begins.
				if (adEventsDelegate != null)
					adEventsDelegate.onModalAdPreDismiss();
				
				List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
				for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
					curDelegate.onModalAdPreDismiss();
				
				((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(12);
				
				// Fades from full to zero opacity over 250 ms and stays invisible afterwards
				// thanks to fillAfter.
				AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
				alphaAnim.setDuration(250);
				alphaAnim.setInterpolator(new DecelerateInterpolator());
				alphaAnim.setFillAfter(true);
				alphaAnim.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation)
					{
					}
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// finish runs only after the fade-out has ended, so the view stays
						// attached while it fades.
						finish();
					}
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
				});
				
				startAnimation(alphaAnim);
			}
		});
	}
	
	/**
	 * Handles a tap outside the close button. It tracks event 101, and if the ad has a package
	 * name it sends the leave-application callbacks, reports SDK event 14, records the install
	 * attempt and opens the store listing. In every case it then dismisses the ad.
	 */
	void onActionButtonClicked()
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
		parameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
		parameters.put("ad_format", ((Integer)AFUtils.getEventAdFormat(getFlatAdType())).toString());
		m_adDisplayEvents.trackEvent(101, parameters);
		
		// Without a package name there is no store page to open, so only tracking and dismissal
		// happen.
		if (m_strAdAppPackageName != null && m_strAdAppPackageName.length() > 0)
		{
			AFAdSDKEventsDelegate adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
			if (adEventsDelegate != null)
				adEventsDelegate.onLeaveApplication();
			List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
			for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
				curDelegate.onLeaveApplication();
			
			((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(14);
			((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).trackAppInstall(m_nAdAppId, m_strAdAppPackageName);
			// Opens the app's store page with the app id, package name, ad format and campaign id.
			AFUtils.launchAppInStore(m_context, m_nAdAppId, m_strAdAppPackageName, getFlatAdType(), m_nCampaignId);
		}
		
		// Passes false, so the dismissal is tracked as event 107 rather than 102.
		onAdDismissed(false);
	}

	/**
	 * Builds the whole layout for the new size. It takes the visible rect, decides tablet or phone
	 * and landscape or portrait, and for each device and content case loads the matching device
	 * frame. Element rects are scaled from a reference canvas (2048x1536 tablet, 1730x1080
	 * landscape phone, 1080x1920 portrait phone), text sizes are set from the icon height, the
	 * action button text is fitted, and the close button SVGs are rendered at their final size.
	 */
	@SuppressLint("NewApi")
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		af_Log.p(CLASS_TAG, "onSizeChanged: " + System.currentTimeMillis());
		
		af_Log.d(CLASS_TAG, "size changed (" + w + " x " + h + ")");
		// From here dispatchDraw may draw, once m_ready is also set.
		m_bSizeKnown = true;
		m_nTotalViewWidth = w;
		m_nTotalViewHeight = h;
		
		// Wide views get a larger scroll range, 80 pixels instead of 50.
		if (m_nTotalViewWidth >= 1000)
			m_nTiltRange = 80;
		else
			m_nTiltRange = DEFAULT_TILT_RANGE;
		
		// initialize the actual view rect
		Rect rcVisible = new Rect();
		// Uses the window-visible rect, so element rects are in the same coordinates as m_nViewX
		// and m_nViewY.
		getGlobalVisibleRect(rcVisible);
		m_nViewX = rcVisible.left;
		m_nViewY = rcVisible.top;
		m_nViewWidth = rcVisible.right - rcVisible.left;
		// Layout is scaled into a height 20 pixels smaller than the visible area, for example 1080
		// visible gives 1060.
		m_nViewHeight = rcVisible.bottom - rcVisible.top - 20;
		af_Log.d(CLASS_TAG, "usable view: top left at (" + m_nViewX + "," + m_nViewY + "), size " + m_nViewWidth + "x" + m_nViewHeight);
		
		m_bTabletDevice = false;
		if (m_context != null)
		{
			m_bTabletDevice = AFUtils.isTabletDevice(m_context);
		}
		
		// A square view counts as landscape.
		if (m_nViewWidth >= m_nViewHeight)
			m_bLandscapeDevice = true;
		else
			m_bLandscapeDevice = false;
		
		// initialize the rects that we use for all of the drawings
		m_accelVals = null;
		// The filter state is reset along with the layout, so the next sensor sample seeds the
		// filter again.
		m_fTargetDeviceZAngle = 0.0f;
		
		// Fresh rects for every size change. Each layout branch below replaces them with scaled
		// ones.
		m_rcDevice = new Rect();
		m_rcCloseButton = new Rect();
		m_rcAdBadge = new Rect();
		m_rcAppIcon = new Rect();
		m_rcAppHeaderText = new Rect();
		m_rcAppDetailsText = new Rect();
		m_rcActionButton = new Rect();
		
		// Six layout cases: tablet or phone, times landscape or portrait view. Tablets also split
		// on content orientation, each with its own device frame image.
		if (m_bTabletDevice)
		{
			if (m_bLandscapeDevice)
			{
				// Landscape tablet reference is 2048 wide by 1536 tall. The close button spans
				// 66x66 reference pixels near the top-left corner.
				m_rcCloseButton = getLandscapeElemRect(new Rect(27, 27, 93, 93), 2048, 1536);
				m_rcAdBadge = getLandscapeBitmapRect(m_adBadgeImage.getBitmap(), new Rect(1825, 48, 1960, 103), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
				
				// landscape tablet (2048x1536 reference layout), portrait ad content
				if (m_bAdIsLandscape == false)
				{
					// Portrait content on a landscape tablet: the frame slides in from the left
					// (type 0) and rests at 16.5 degrees.
					af_Log.d(CLASS_TAG, "landscape tablet, portrait ad");
					m_nDeviceAnimType = 0;
					m_fTargetDeviceZAngle = +16.5f;
					
		            // reload bitmap
	            	AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
		            // The previous frame bitmap is disposed before loading the new one, so
		            // repeated size changes do not keep several frame bitmaps.
		            m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "tablet_all_adp.png");
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect(-206, 151, 749, 1710), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					
					m_rcAppIcon = getLandscapeBitmapRect(m_iconImage.getBitmap(), new Rect(798, 133, 1057, 341), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_LEFT_TOP);
					m_rcActionButton = getLandscapeElemRect(new Rect(803, 1297, 1914, 1432), 2048, 1536);
					m_rcAppHeaderText = getLandscapeElemRect(new Rect(803, 405, 1914, 590), 2048, 1536);
					m_rcAppDetailsText = getLandscapeElemRect(new Rect(803, 907, 1914, 1302), 2048, 1536);
					
					// Text sizes are fractions of the icon height, for example a 200-pixel icon
					// gives a 73-pixel name, 36-pixel category and 35-pixel tagline.
					m_appNameTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.368));
					m_appCategoryTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.184));
					m_appDetailsTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.177));
				}
				
				// landscape ad content
				else
				{
					af_Log.d(CLASS_TAG, "landscape tablet, landscape ad");
					m_nDeviceAnimType = 1;

		            // reload bitmap
	            	AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
		            m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "tablet_hostl_adl.png");
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect(1072, 463, 2419, 1647), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					
					m_rcAppIcon = getLandscapeBitmapRect(m_iconImage.getBitmap(), new Rect(116, 303, 360, 547), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getLandscapeElemRect(new Rect(60, 1292, 799, 1428), 2048, 1536);
					m_rcAppHeaderText = getLandscapeElemRect(new Rect(414, 337, 2030, 538), 2048, 1536);
					m_rcAppDetailsText = getLandscapeElemRect(new Rect(114, 796, 787, 1370), 2048, 1536);
					// In this case the button, tagline and header right edges all stop at the
					// device frame's left edge, so text never runs under the frame.
					m_rcActionButton.right = m_rcAppDetailsText.right = m_rcAppHeaderText.right = m_rcDevice.left;
					
					m_appNameTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.453));
					m_appCategoryTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.235));
					m_appDetailsTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.219));
				}
			}
			else
			{
				// For the portrait helpers the height comes first, so 2048, 1536 means a
				// 1536-wide, 2048-tall reference canvas.
				m_rcAdBadge = getPortraitBitmapRect(m_adBadgeImage.getBitmap(), new Rect(1330, 90, 1465, 145), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
				// The same 66-pixel close button as landscape, but scaled against the portrait
				// reference.
				m_rcCloseButton = getPortraitElemRect(new Rect(27, 27, 93, 93), 2048, 1536);
				
				// portrait tablet (1536x2048 reference layout), portrait ad content
				if (m_bAdIsLandscape == false)
				{
					af_Log.d(CLASS_TAG, "portrait tablet, portrait ad");
					m_nDeviceAnimType = 0;
					m_fTargetDeviceZAngle = +17.1f;
					
		            // reload bitmap
	            	AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
		            m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "tablet_all_adp.png");
					// The frame's reference rect runs past the 2048 reference height, so part of
					// the frame is scaled below the view's bottom edge.
					m_rcDevice = getPortraitBitmapRect(m_curDeviceImage.getBitmap(), new Rect(0, 650, 1006, 2148), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					m_rcAppIcon = getPortraitBitmapRect(m_iconImage.getBitmap(), new Rect(100, 208, 406, 515), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getPortraitElemRect(new Rect(525, 1848, 1486, 1983), 2048, 1536);
					m_rcAppHeaderText = getPortraitElemRect(new Rect(459, 268, 1486, 465), 2048, 1536);
					m_rcAppDetailsText = getPortraitElemRect(new Rect(789, 872, 1486, 1115), 2048, 1536);
					
					m_appNameTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.368));
					m_appCategoryTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.184));
					m_appDetailsTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.177));
				}
				
				// landscape ad content
				else
				{
					af_Log.d(CLASS_TAG, "portrait tablet, portrait ad");
					// Type 2 makes the device slide up from below the view in dispatchDraw.
					m_nDeviceAnimType = 2;

		            // reload bitmap
	            	AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
		            m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "tablet_hostp_adl.png");
					m_rcDevice = getPortraitBitmapRect(m_curDeviceImage.getBitmap(), new Rect(-315, 925, 1861, 2066), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					
					m_rcAppIcon = getPortraitBitmapRect(m_iconImage.getBitmap(), new Rect(99, 198, 406, 506), 2048, 1536, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getPortraitElemRect(new Rect(287, 1816, 1249, 1952), 2048, 1536);
					m_rcAppHeaderText = getPortraitElemRect(new Rect(459, 263, 1465, 449), 2048, 1536);
					m_rcAppDetailsText = getPortraitElemRect(new Rect(98, 629, 1465, 920), 2048, 1536);
					
					m_appNameTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.368));
					m_appCategoryTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.184));
					m_appDetailsTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.177));
				}
			}
		}
		else
		{
			// phone logic here
            // reload bitmap
        	AFUtils.disposeTransientBitmap(m_context, m_curDeviceImage);
            // Phones use one frame image for all four phone cases, loaded here before the branch.
            m_curDeviceImage = AFUtils.loadTransientBitmap(m_context, "phone_all.png");
			
			if (m_bLandscapeDevice)
			{
				// Landscape phone reference is 1730 wide by 1080 tall.
				m_rcAdBadge = getLandscapeBitmapRect(m_adBadgeImage.getBitmap(), new Rect(1544, 60, 1680, 115), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
				m_rcCloseButton = getLandscapeElemRect(new Rect(17, 17, 83, 83), 1730, 1080);
				
				// portrait content
				if (m_bAdIsLandscape == false)
				{
					af_Log.d(CLASS_TAG, "landscape device, portrait ad");
					m_nDeviceAnimType = 0;
					m_fTargetDeviceZAngle = -18.0f;
					
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect(-76, 75, 662, 1163), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcAppIcon = getLandscapeBitmapRect(m_iconImage.getBitmap(), new Rect(790, 193, 1003, 405), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getLandscapeElemRect(new Rect(791, 859, 1651, 995), 1730, 1080);
					m_rcAppHeaderText = getLandscapeElemRect(new Rect(1052, 230, 1680, 380), 1730, 1080);
					m_rcAppDetailsText = getLandscapeElemRect(new Rect(791, 542, 1680, 859), 1730, 1080);
					
					m_appNameTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.401));
					m_appCategoryTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.182));
					m_appDetailsTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.196));
				}
				
				// landscape ad
				else
				{
					af_Log.d(CLASS_TAG, "landscape device, landscape ad");
					m_nDeviceAnimType = 0;
					m_fTargetDeviceZAngle = +60.0f;
					
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect(-236, 193, 845, 1180), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					m_rcAppIcon = getLandscapeBitmapRect(m_iconImage.getBitmap(), new Rect(428, 81, 640, 294), 1730, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getLandscapeElemRect(new Rect(860, 849, 1682, 985), 1730, 1080);
					m_rcAppHeaderText = getLandscapeElemRect(new Rect(688, 117, 1544, 278), 1730, 1080);
					m_rcAppDetailsText = getLandscapeElemRect(new Rect(860, 499, 1680, 849), 1730, 1080);
					
					m_appNameTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.392));
					m_appCategoryTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.182));
					m_appDetailsTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.242));
				}
			}
			else
			{
				m_rcAdBadge = getPortraitBitmapRect(m_adBadgeImage.getBitmap(), new Rect(908, 67, 1043, 122), 1920, 1080, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
				m_rcCloseButton = getPortraitElemRect(new Rect(14, 14, 81, 81), 1920, 1080);
				
				// portrait content
				if (m_bAdIsLandscape == false)
				{
					af_Log.d(CLASS_TAG, "portrait device, portrait ad");
					m_nDeviceAnimType = 0;
					m_fTargetDeviceZAngle = +6.0f;
					
					// This case scales against 1080 wide by 1920 tall through the landscape
					// helper, whose parameters are width then height, matching the portrait phone
					// reference used below.
					m_rcDevice = getLandscapeBitmapRect(m_curDeviceImage.getBitmap(), new Rect(-20, 528, 1000, 1700), 1080, 1920, AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM);
					m_rcAppIcon = getPortraitBitmapRect(m_iconImage.getBitmap(), new Rect(60, 153, 273, 365), 1920, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getPortraitElemRect(new Rect(60, 1680, 1021, 1816), 1920, 1080);
					m_rcAppHeaderText = getPortraitElemRect(new Rect(321, 191, 1043, 330), 1920, 1080);
					m_rcAppDetailsText = getPortraitElemRect(new Rect(61, 475, 907, 667), 1920, 1080);
					
					m_appNameTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.392));
					m_appCategoryTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.172));
					m_appDetailsTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.252));
					
					// recalculate device rect based on text height
					StaticLayout sl = new StaticLayout(m_strAdAppDetails.toUpperCase() + "\nXXX", m_appDetailsTextPaint, m_rcAppDetailsText.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1, false);
					// Height of the tagline in capitals plus one extra line, to leave room for the
					// star rating row below it.
					int nAppDetailsTextHeight = sl.getHeight();
					// If the tagline and rating row reach past the frame's top, the frame is moved
					// down to start just below them.
					if (m_rcDevice.top < m_rcAppDetailsText.top + nAppDetailsTextHeight)
					{
						int nNewTop = m_rcAppDetailsText.top + nAppDetailsTextHeight;
						// Bottom is moved by the same amount as top, so the frame keeps its height
						// and only shifts down.
						m_rcDevice.bottom += nNewTop - m_rcDevice.top;
						m_rcDevice.top = nNewTop;
					}
				}
				
				// landscape ad
				else
				{
					af_Log.d(CLASS_TAG, "portrait device, landscape ad");
					m_nDeviceAnimType = 0;
					m_fTargetDeviceZAngle = +48.4f;
					
					// Landscape content on a portrait phone: the frame is centered in its
					// reference rect and tilted 48.4 degrees.
					m_rcDevice = getPortraitBitmapRect(m_curDeviceImage.getBitmap(), new Rect(-136, 759, 1000, 1661), 1920, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcAppIcon = getPortraitBitmapRect(m_iconImage.getBitmap(), new Rect(60, 153, 273, 365), 1920, 1080, AFSushiElemAlignment.SUSHI_ELEM_CENTER);
					m_rcActionButton = getPortraitElemRect(new Rect(60, 1640, 1021, 1776), 1920, 1080);
					m_rcAppHeaderText = getPortraitElemRect(new Rect(321, 191, 1043, 330), 1920, 1080);
					m_rcAppDetailsText = getPortraitElemRect(new Rect(70, 528, 908, 895), 1920, 1080);
					
					m_appNameTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.392));
					m_appCategoryTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.172));
					m_appDetailsTextPaint.setTextSize((int)(m_rcAppIcon.height() * 0.252));
				}
			}
		}
		
		af_Log.d(CLASS_TAG, "app icon at " + m_rcAppIcon);
		af_Log.d(CLASS_TAG, "app header at " + m_rcAppHeaderText);
		af_Log.d(CLASS_TAG, "app details at " + m_rcAppDetailsText);
		af_Log.d(CLASS_TAG, "action button at " + m_rcActionButton);
		af_Log.d(CLASS_TAG, "close button at " + m_rcCloseButton);

		// verify that the text would fit, and decrease its size otherwise
		CharSequence buttonTextString = AFUtils.getActionButtonText(m_bIsFreeApp);
		int nButtonWidth = m_rcActionButton.width();
		
		int nButtonHeight = m_rcActionButton.height();
		// The text size starts at the full button height and shrinks by 0.5 per pass, so for
		// example a 136-pixel button needs text under 68 pixels tall.
		float fButtonTextSize = nButtonHeight;
		float fButtonHeightFraction = 0.5f;
		m_actionButtonTextPaint.setTextSize(fButtonTextSize);
		int nTextHeight;
		do
		{
			// Measures the laid-out height of the button text, wrapped to the button width, at the
			// current size.
			nTextHeight = AFUtils.getTextHeight(buttonTextString, m_actionButtonTextPaint, nButtonWidth);
			// Stops once the text is shorter than half the button, or once the size reaches 8,
			// whichever comes first.
			if (nTextHeight >= (int)(nButtonHeight * fButtonHeightFraction))
				m_actionButtonTextPaint.setTextSize(fButtonTextSize -= 0.5f);
		} while (nTextHeight >= (int)(nButtonHeight * fButtonHeightFraction) && fButtonTextSize > 8);		// no smaller than the smallest text size
		
		// Render close button in normal state
		Bitmap closeNormalBitmap = Bitmap.createBitmap(m_rcCloseButton.right - m_rcCloseButton.left, m_rcCloseButton.bottom - m_rcCloseButton.top, Bitmap.Config.ARGB_8888);
		// Each SVG is drawn into an ARGB bitmap exactly as large as the close button rect, so
		// drawing it needs no scaling.
		Canvas closeNormalCanvas = new Canvas(closeNormalBitmap);
		m_closeButtonNormalSVG.renderToCanvas(closeNormalCanvas);
		m_closeButtonNormalImage = new BitmapDrawable(m_context.getResources(), closeNormalBitmap);
		
		// Render close button in down state
		Bitmap closeDownBitmap = Bitmap.createBitmap(m_rcCloseButton.right - m_rcCloseButton.left, m_rcCloseButton.bottom - m_rcCloseButton.top, Bitmap.Config.ARGB_8888);
		Canvas closeDownCanvas = new Canvas(closeDownBitmap);
		m_closeButtonDownSVG.renderToCanvas(closeDownCanvas);
		m_closeButtonDownImage = new BitmapDrawable(m_context.getResources(), closeDownBitmap);
		
		af_Log.d(CLASS_TAG, "rendered close button");
	}
	
	/**
	 * Handles every touch, so the ad consumes all input. A press or release inside the close
	 * button rect, widened by a margin, drives the close button; any other point drives the action
	 * button. The action happens only on ACTION_UP, judged by where the finger lifts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		float x = event.getX();
		float y = event.getY();
		
		// The close hit area is widened on each side by 90/1920 of the view width, for example 50
		// pixels on a 1080-wide view.
		int nCloseMargin = m_nViewWidth * 90 / 1920;
		
		// On press, only the pushed look changes; nothing is dismissed or launched yet.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// close button?
			if (x >= m_rcCloseButton.left - nCloseMargin && y >= m_rcCloseButton.top - nCloseMargin &&
					x < m_rcCloseButton.right + nCloseMargin && y < m_rcCloseButton.bottom + nCloseMargin)
			{
				setCloseButtonState(true);
			}
			// touch anywhere else means action button touch
			else
			{
				// Any press outside the close area shows the action button pushed, even far from
				// the button itself.
				setActionButtonState(true);
			}
		}
		
		// Release and cancel both clear the pushed looks; only a release goes on to act.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			setActionButtonState(false);
			setCloseButtonState(false);

			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// close button?
				if (x >= m_rcCloseButton.left - nCloseMargin && y >= m_rcCloseButton.top - nCloseMargin &&
						x < m_rcCloseButton.right + nCloseMargin && y < m_rcCloseButton.bottom + nCloseMargin)
				{
					af_Log.d(CLASS_TAG, "Close button tapped");
					onAdDismissed(true);
				}
				// touch anywhere else means action button touch
				else
				{
					af_Log.d(CLASS_TAG, "sushi view tapped");
					// A release anywhere outside the close area counts as an action button tap.
					onActionButtonClicked();
				}
			}
		}
		
		// Returns true so this view keeps receiving the later events of each gesture.
		return true;
    }
	
	/**
	 * Posts the pushed state change and redraw to the UI thread.
	 */
	private void setActionButtonState(final boolean bPushed)
	{
		((Activity)m_context).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				m_bActionButtonPushed = bPushed;
				invalidate();
			}
		});
	}
	
	/**
	 * Same as setActionButtonState, for the close button look.
	 */
	private void setCloseButtonState(final boolean bPushed)
	{
		((Activity)m_context).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				m_bCloseButtonPushed = bPushed;
				invalidate();
			}
		});
	}

	/**
	 * Back is consumed in every case, but only dismisses the ad once the 1.5-second startup
	 * animation has finished, so back presses during the intro do nothing. Other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// handle the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
			if (m_bStartupAnimsPlayed) 
				onAdDismissed(true);
            
			return true;
        }
        else 
        {
            return super.onKeyUp(keyCode, event);
        }
    }
	
	/**
	 * Paints one frame of the ad. After the ready and asset checks it picks the button colors on
	 * the first frame, computes startup animation values from elapsed time, and then draws
	 * background, separator, screenshot and device frame, badge, icon, texts, stars, action button
	 * and close button in that order. While the intro is running it posts another invalidate, so
	 * frames keep coming until 1.5 seconds have passed.
	 */
	@SuppressLint("DrawAllocation")
	@Override protected void dispatchDraw(Canvas canvas)
	{
		// Reads m_ready under the same lock the worker thread uses to set it.
		synchronized (this)
		{
			if (!m_ready)
				return;
		}
		
		// sanity check
		if (!m_bSizeKnown || m_backgroundImage == null || m_adBadgeImage == null || m_closeButtonNormalImage == null || m_closeButtonDownImage == null || m_curDeviceImage == null || m_iconImage == null || m_screenshotImage == null || m_bFinished == true)
			return;
		
		//
		// static inits :)
		//
		
		float[] dstPhoneLandscape = { +537, +821, +875, 63, +1307, +217, +963, +1007 };
	    // Four corners (x,y pairs) of the screenshot area, in pixels of each device frame bitmap.
	    // One array is chosen per layout case and scaled to the drawn frame size below; the arrays
	    // are created fresh on every frame because that scaling writes into them.
	    float[] dstPhonePortrait =  { +875, 63, +1307, +217, +963, 1007, +537, +821 };
	    float[] dstTabletPortraitAd =   { 79,  270,  495,  97,  843, 759,  424, 958 };
	    float[] dstLandscapeTabletLandscapeAd = { 122, 383, 779, 62, 1055, 479, 413, 851 };
	    float[] dstPortraitTabletLandscapeAd = { 367, 49, 1124, 46, 1124, 509, 367, 520 };
	    
		//
		// init timed vars
		//
		
		// these are the values we will be modifying
		float fAdAlpha, fDeviceAlpha, fActionButtonAlpha, fCloseButtonAlpha, fIconAlpha, fAdBadgeAlpha, fActionButtonScale;
		int nDeviceXOffset, nDeviceYOffset;
		float fDeviceZAngleOffset;
		
		// Resting values used after the intro; the startup block below replaces them while it
		// runs.
		fAdAlpha = 1;
		fDeviceAlpha = 1;
		fActionButtonAlpha = 1;
		fCloseButtonAlpha = 1;
		fIconAlpha = 1;
		fAdBadgeAlpha = 1;
		fActionButtonScale = 1;
		nDeviceXOffset = 0;
		nDeviceYOffset = 0;
		fDeviceZAngleOffset = 0.f;

		// The button colors need both the dominant icon color and the button rect, so they are set
		// once, on the first frame that has both.
		if (!m_bFirstFrameDrawn)
		{
			m_bFirstFrameDrawn = true;
			
			af_Log.p(CLASS_TAG, "first frame: " + System.currentTimeMillis());
			
			// now set up the various colors of the action button and text based on the colors of the image
			int cx = m_rcActionButton.centerX();
			int cy = m_rcActionButton.centerY();
			// The gradient runs in button-centered coordinates, matching the translated canvas the
			// button is drawn on.
			Rect rcButtonTranslated = new Rect(m_rcActionButton.left - cx, m_rcActionButton.top - cy, m_rcActionButton.right - cx, m_rcActionButton.bottom - cy);
			// The dominant hue is shifted by 90 degrees and wrapped into 0..360, for example a hue
			// of 200 becomes 290 and a hue of 300 becomes 30.
			float fHue = m_iconDominantHSV[0] + 90;
			while (fHue < 0)
				fHue += 360.0f;
			fHue %= 360.0f;
			
			// The shifted hue falls in one of four 90-degree bands: below 45 or from 315 green,
			// 225 to 315 gold, 135 to 225 red, and 45 to 135 blue.
			if (fHue < 45 || fHue >= 315)
			{
				// green
				m_actionButtonNormalPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xff9ce637, 0xff61b423, Shader.TileMode.MIRROR));
				m_actionButtonPushedPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xff7cc617, 0xff419403, Shader.TileMode.MIRROR));
				m_actionButtonTextPaint.setColor(0xff1f4f00);
			}
			else if (fHue >= 225 && fHue < 315)
			{
				// yellow/gold
				m_actionButtonNormalPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xfffff038, 0xffffc004, Shader.TileMode.MIRROR));
				m_actionButtonPushedPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xffcfc018, 0xffcfa000, Shader.TileMode.MIRROR));
				m_actionButtonTextPaint.setColor(0xffac5000);
			}
			else if (fHue >= 135 && fHue < 225)
			{
				// red
				m_actionButtonNormalPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xfffd501d, 0xffe61f3a, Shader.TileMode.MIRROR));
				m_actionButtonPushedPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xffcd3000, 0xffc6001a, Shader.TileMode.MIRROR));
				m_actionButtonTextPaint.setColor(0xffffffff);
			}
			else
			{
				// blue
				m_actionButtonNormalPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xff417dea, 0xff4328dd, Shader.TileMode.MIRROR));
				m_actionButtonPushedPaint.setShader(new LinearGradient(0, rcButtonTranslated.top, 0, rcButtonTranslated.bottom, 0xff215dca, 0xff2308cd, Shader.TileMode.MIRROR));
				m_actionButtonTextPaint.setColor(0xffffffff);
			}
		}
		
		// Startup timeline in ms from m_nStartSysTime: background 0-125, icon, badge and close
		// button 125-250, device slide 300-750, device fade 500-550, action button fade and pulse
		// 800-1300, all done at 1500.
		if (!m_bStartupAnimsPlayed)
		{
			// calculate time stuff
			long nCurSysTime = SystemClock.uptimeMillis();
			// Uptime-based, so it matches the uptime stored by the worker thread.
			long nTimeElapsed = nCurSysTime - m_nStartSysTime;
			if (nTimeElapsed < 1500)
			{
				// nothing :)
			}
			else
			{
				// Clamped at 1500; from now on the intro is marked played, which also unlocks the
				// back key.
				nTimeElapsed = 1500;
				m_bStartupAnimsPlayed = true;
			}

			// calculate individual element alphas
			if (nTimeElapsed < 125) // background anim
			{
				// The background fades in first and everything else stays hidden, for example 60
				// ms gives a background alpha of 0.48.
				fAdAlpha = nTimeElapsed / 125.0f;
				
				fDeviceAlpha = 0;
				fActionButtonAlpha = 0;
				fCloseButtonAlpha = 0;
				fIconAlpha = 0;
				fAdBadgeAlpha = 0;
			}
			else
			{
				fAdAlpha = 1;
				
				// The action button alpha set here is always replaced by the action button block
				// further down.
				if (nTimeElapsed < 250)
					fIconAlpha = fCloseButtonAlpha = fActionButtonAlpha = fAdBadgeAlpha = (nTimeElapsed - 125) / 125.0f;
				else
					fIconAlpha = fCloseButtonAlpha = fActionButtonAlpha = fAdBadgeAlpha = 1;
			
				// The device only appears from 500 ms and reaches full opacity by 550 ms, partway
				// through its slide.
				if (nTimeElapsed < 500)
					fDeviceAlpha = 0;
				else if (nTimeElapsed < 550) // device anim
					fDeviceAlpha = (nTimeElapsed - 500) / 50.0f;
				else
					fDeviceAlpha = 1;
				
				// play around with stuff
				int nDeviceStartX = 0, nDeviceStartY = 0;
				float fDeviceStartZAngleOffset = 0.0f;
				// Start point of the slide: type 1 enters from beyond the right edge, type 0 from
				// a full frame width left of the view, type 2 from below the bottom, with the
				// matching start rotation offset.
				if (m_nDeviceAnimType == 1)
				{
					nDeviceStartX = (m_nViewX + m_nViewWidth) + m_rcDevice.width()/2;
					nDeviceStartY = m_rcDevice.top;
					fDeviceStartZAngleOffset = +15.0f;
				}
				else if (m_nDeviceAnimType == 0)
				{
					nDeviceStartX = m_nViewX - m_rcDevice.width();
					nDeviceStartY = m_rcDevice.top;
					fDeviceStartZAngleOffset = -15.0f;
				}
				else
				{
					nDeviceStartX = m_rcDevice.left;
					nDeviceStartY = (m_nViewY + m_nViewHeight) + m_rcDevice.height()/2;
					fDeviceStartZAngleOffset = +15.0f;
				}
				
				// Before 300 ms only the X offset is applied, and the device is still invisible
				// then.
				if (nTimeElapsed < 300)
				{
					nDeviceXOffset = nDeviceStartX - m_rcDevice.left;
					nDeviceYOffset = 0;
					fDeviceZAngleOffset = fDeviceStartZAngleOffset;
				}
				else if (nTimeElapsed < 750)
				{
					// At 525 ms the slide factor is 225/450 = 0.5. The rotation offset is halved
					// linearly, while the position uses the eased factor.
					float fDeviceSlideFactor = (nTimeElapsed - 300) / 450.0f;
					if (fDeviceSlideFactor > 1.0f)
						fDeviceSlideFactor = 1.0f;
					// The rotation offset is computed from the raw factor before easing, so
					// rotation settles linearly while position eases out.
					fDeviceZAngleOffset = fDeviceStartZAngleOffset * (1 - fDeviceSlideFactor);
					fDeviceSlideFactor = AFUtils.applyEaseOut(fDeviceSlideFactor);
					nDeviceXOffset = (int)((nDeviceStartX - m_rcDevice.left) * (1 - fDeviceSlideFactor));
					nDeviceYOffset = (int)((nDeviceStartY - m_rcDevice.top) * (1 - fDeviceSlideFactor));
				}
				else
				{
					nDeviceXOffset = 0;
					nDeviceYOffset = 0;
					fDeviceZAngleOffset = 0;
				}
				
				// action button anim
				if (nTimeElapsed < 800)
				{
					// Keeps the action button hidden until 800 ms, then fades it in over 500 ms.
					fActionButtonAlpha = 0;
				}
				else if (nTimeElapsed < 1300)
				{
					fActionButtonAlpha = (nTimeElapsed - 800) / 500.0f;
				}
				else
				{
					fActionButtonAlpha = 1;
				}
				
				// action button pulse anim
				if (nTimeElapsed < 800)
				{
					fActionButtonScale = 1.0f;
				}
				else if (nTimeElapsed < 1300)
				{
					// Pulses twice in 500 ms while shrinking toward 1; for example at 925 ms
					// sin(π/2) = 1 and (1300-925)/800 ≈ 0.47, so the scale is about 1.47.
					fActionButtonScale = 1 + Math.abs((float)Math.sin((nTimeElapsed - 800.0) * 2 * Math.PI / 500.0)) * ((1300 - nTimeElapsed) / 800.0f);
				}
				else
				{
					fActionButtonScale = 1.0f;
				}
			}
		}
		
		// paint app background
		m_backgroundPaint.setAlpha((int)(fAdAlpha * 255));
		// Clamped again so a tilt value outside the range never exposes an edge of the background.
		int tilt = (int)m_tilt;
		if (tilt < 0)
			tilt = 0;
		if (tilt > m_nTiltRange)
			tilt = m_nTiltRange;
		
		// The background is drawn m_nTiltRange pixels wider than the view and shifted left by
		// tilt, so tilting scrolls it across that extra width.
		if (m_bLandscapeDevice)
		{
			Bitmap bm = m_backgroundImage.getBitmap();
			// Crops the bitmap's height to match the wide destination's aspect ratio, for example
			// a 1920x1080 view, range 80 and a 2048-wide bitmap give 1080*2048/2000 = 1105 rows.
			int nBgHeight = m_nTotalViewHeight * bm.getWidth() / (m_nTotalViewWidth + m_nTiltRange);
			if (nBgHeight > bm.getHeight())
				nBgHeight = bm.getHeight();
			canvas.drawBitmap(bm,
					new Rect(0, 0, bm.getWidth(), nBgHeight),
					new Rect(-tilt, 0, m_nTotalViewWidth + m_nTiltRange - tilt, m_nTotalViewHeight), m_backgroundPaint);
		}
		else
		{
			Bitmap bm = m_backgroundImage.getBitmap();
			// Portrait case: the bitmap's width is cropped instead, to the destination's
			// width-to-height ratio.
			int nBgWidth = (m_nTotalViewWidth + m_nTiltRange) * bm.getHeight() / m_nTotalViewHeight;
			if (nBgWidth > bm.getWidth())
				nBgWidth = bm.getWidth();
			canvas.drawBitmap(bm,
					new Rect(0, 0, nBgWidth, bm.getHeight()),
					new Rect(-tilt, 0, m_nTotalViewWidth + m_nTiltRange - tilt, m_nTotalViewHeight), m_backgroundPaint);
		}
		
		//
		// phones: draw a separator line between the app icon and the details text
		//
		if (!m_bTabletDevice)
		{
			// On phones a thin white line separates the icon row from the tagline; it appears with
			// the icon fade.
			if (fIconAlpha > 0)
			{
				int x1, x2, y;
				if (m_bLandscapeDevice)
				{
					if (m_bAdIsLandscape == false)
					{
						x1 = m_rcAppIcon.left - m_nViewWidth * 50 / 1730;
						x2 = m_nViewX + m_nViewWidth;
						// The line sits halfway between the icon's bottom and the tagline's top in
						// every phone case.
						y = m_rcAppIcon.bottom + (m_rcAppDetailsText.top - m_rcAppIcon.bottom) / 2;
					}
					else
					{
						x1 = m_rcAppHeaderText.left;
						x2 = m_nViewX + m_nViewWidth;
						y = m_rcAppIcon.bottom + (m_rcAppDetailsText.top - m_rcAppIcon.bottom) / 2;
					}
				}
				else
				{
					if (m_bAdIsLandscape == false)
					{
						x1 = 0;
						x2 = m_rcAppDetailsText.right;
						y = m_rcAppIcon.bottom + (m_rcAppDetailsText.top - m_rcAppIcon.bottom) / 2;
					}
					else
					{
						x1 = 0;
						x2 = m_rcAdBadge.left;
						y = m_rcAppIcon.bottom + (m_rcAppDetailsText.top - m_rcAppIcon.bottom) / 2;
					}
				}
				// A 2-pixel-tall rounded rect, extended by one pixel on each end.
				canvas.drawRoundRect(new RectF(x1 - 1, y - 1, x2 + 1, y + 1), 1, 1, m_imagePaint);
			}
		}
		
		//
		// draw the device base image
		//
		int nDeviceSrcWidth = m_curDeviceImage.getBitmap().getWidth();
		int nDeviceSrcHeight = m_curDeviceImage.getBitmap().getHeight();
		// The frame is rotated around its own center, so its rect is rebuilt relative to that
		// center below.
		int cx = m_rcDevice.centerX();
		int cy = m_rcDevice.centerY();
		
		// calculate rotation matrix and draw the device rotated around its center
		canvas.save();
		// Slide offsets move the rotation center, so the frame slides in as a whole.
		canvas.translate(cx + nDeviceXOffset, cy + nDeviceYOffset);
		// Positive angles turn the frame clockwise on the Android canvas.
		canvas.rotate(m_fTargetDeviceZAngle + fDeviceZAngleOffset);
		// The frame rect in center-relative coordinates; both the screenshot mapping and the frame
		// drawing use it.
		Rect rcDeviceTranslated = new Rect(m_rcDevice.left - cx, m_rcDevice.top - cy, m_rcDevice.right - cx, m_rcDevice.bottom - cy);	
		Matrix mat = new Matrix();
		
		float[] dst;
		// Chooses the screen corner table by device type and content orientation; all
		// portrait-content tablet cases share one table.
		if (m_bTabletDevice)
		{
			if (m_bAdIsLandscape)
			{
				if (m_bLandscapeDevice)
				{
					dst = dstLandscapeTabletLandscapeAd;
				}
				else
				{
					dst = dstPortraitTabletLandscapeAd;
				}
			}
			else
			{
				dst = dstTabletPortraitAd;
			}
		}
		else
		{
			if (m_bAdIsLandscape == true)
				dst = dstPhoneLandscape;
			else
				dst = dstPhonePortrait;
		}
		int nDeviceDstWidth = m_rcDevice.width();
		int nDeviceDstHeight = m_rcDevice.height();

		// Corners of the whole screenshot bitmap in the same order as the dst tables: top-left,
		// top-right, bottom-right, bottom-left.
		float[] src = {
				0, 0,
				m_screenshotImage.getBitmap().getWidth(), 0,
				m_screenshotImage.getBitmap().getWidth(), m_screenshotImage.getBitmap().getHeight(),
				0, m_screenshotImage.getBitmap().getHeight()
		};
		
		// map it to the right spot on the device by scaling and translating it
		for(int i = 0; i < 8; i += 2)
		{
			// Scales each corner from frame-bitmap pixels to the drawn frame size and offsets it
			// by the rect's top-left, for example x 537 on a 1000-wide bitmap drawn 500 wide
			// becomes left + 268.
			dst[i] = rcDeviceTranslated.left + (int)(dst[i] * nDeviceDstWidth / nDeviceSrcWidth);
			dst[i+1] = rcDeviceTranslated.top + (int)(dst[i+1] * nDeviceDstHeight / nDeviceSrcHeight);
		}
		
		// 2 save / paint / restore: first, save everything;
		//							 second, paint inside the phone;
		//                           third, draw the device image on top of everything
		mat.setPolyToPoly(src, 0 , dst, 0, 4);
		// The matrix maps the screenshot's four corners onto the four screen corners, giving a
		// perspective warp. The screenshot is drawn first so the frame drawn next covers its
		// edges.
		canvas.save();
		canvas.concat(mat);
		m_imagePaint.setAlpha((int)(fDeviceAlpha * 255));
		// Drawn at its own size; the concatenated matrix does all the placement.
		canvas.drawBitmap(m_screenshotImage.getBitmap(), null, new RectF(0, 0, m_screenshotImage.getBitmap().getWidth(), m_screenshotImage.getBitmap().getHeight()), m_imagePaint);
		canvas.restore();
		
		m_imagePaint.setAlpha((int)(fDeviceAlpha * 255));
		// The frame goes on top of the screenshot with the same alpha, then the outer restore
		// undoes the rotation and slide.
		canvas.drawBitmap(m_curDeviceImage.getBitmap(), null, rcDeviceTranslated, m_imagePaint);
		canvas.restore();
		
		//
		// draw the ad badge
		//
		m_imagePaint.setAlpha((int)(fAdBadgeAlpha * 255));
		canvas.drawBitmap(m_adBadgeImage.getBitmap(), null, m_rcAdBadge, m_imagePaint);
		
		//
		// draw the app icon
		//
		m_imagePaint.setAlpha((int)(fIconAlpha * 255));
		canvas.drawBitmap(m_iconImage.getBitmap(), null, m_rcAppIcon, m_imagePaint);
		
		//
		// draw the app text / header
		//
		StaticLayout slAppName = new StaticLayout(m_strAdAppName, m_appNameTextPaint, m_rcAppHeaderText.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1, false);
		// Name and category are both wrapped to the header width and stacked, name first.
		StaticLayout slAppCategory = new StaticLayout(m_strAdAppCategory, m_appCategoryTextPaint, m_rcAppHeaderText.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1, false);
		int nAppNameHeight = slAppName.getHeight();
		int nAppCategoryHeight = slAppCategory.getHeight();
		int nAppHeaderY;
		
		// For portrait content on a landscape tablet the header sits under the icon, with a
		// 15360/viewHeight gap, about 10 pixels on a 1500-pixel view. Elsewhere the name and
		// category are centered vertically on the icon.
		if (m_bTabletDevice && m_bLandscapeDevice && m_bAdIsLandscape == false)
			nAppHeaderY = m_rcAppIcon.bottom + 15360/m_nViewHeight;
		else
			nAppHeaderY = m_rcAppIcon.top + (m_rcAppIcon.bottom - m_rcAppIcon.top - nAppNameHeight - nAppCategoryHeight) / 2;
		
		canvas.save();
		// Each layout is drawn at the canvas origin, so the canvas is translated to the text
		// position first.
		canvas.translate(m_rcAppHeaderText.left, nAppHeaderY);
		slAppName.draw(canvas);
		canvas.restore();
		
		canvas.save();
		// The category starts right below the name's measured height.
		canvas.translate(m_rcAppHeaderText.left, nAppHeaderY + nAppNameHeight);
		slAppCategory.draw(canvas);
		canvas.restore();
		
		// app details
		StaticLayout slAppDetails = new StaticLayout(m_strAdAppDetails.toUpperCase(), m_appDetailsTextPaint, m_rcAppDetailsText.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1, false);
		// The tagline's height sets where the star row begins.
		int nAppDetailsHeight = slAppDetails.getHeight();

		canvas.save();
		canvas.translate(m_rcAppDetailsText.left, m_rcAppDetailsText.top);
		slAppDetails.draw(canvas);
		canvas.restore();
		
		// star rating
		if (m_userRating >= 4.0 && m_starsImage != null)
		{
			// The stars start right below the tagline text.
			int nRatingY = m_rcAppDetailsText.top + nAppDetailsHeight;
			
			// the stars are sized after one line of details text
			int nStarsSrcWidth = m_starsImage.getBitmap().getWidth();
			int nStarsSrcHeight = m_starsImage.getBitmap().getHeight();
			
			// Stars take the height of one tagline line, at least 1 pixel.
			int nStarsDstHeight = new StaticLayout("X", m_appDetailsTextPaint, m_rcAppDetailsText.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1, false).getHeight();
			if (nStarsDstHeight < 1) nStarsDstHeight = 1;
			
			// modify actual destination rect
			nRatingY += nStarsDstHeight * 0.2;
			// Moves the stars down by 20% of that height and shrinks them by 20%, for example 50
			// becomes a 40-pixel row starting 10 pixels lower.
			nStarsDstHeight -= nStarsDstHeight * 0.2;

			// Width follows the stars bitmap's aspect ratio at the reduced height.
			int nStarsDstWidth = nStarsSrcWidth * nStarsDstHeight / nStarsSrcHeight;
			// Rounds the rating to half steps after adding 0.1, and each half step shows a tenth
			// of the bitmap's width. For example 4.3 gives floor(8.8) = 8, so 0.8 plus a 0.0125
			// margin is drawn.
			double fRatingFraction = (Math.floor((m_userRating+0.1) * 2) / 10.0) + 0.125/10;
			if (fRatingFraction < 0) fRatingFraction = 0;
			if (fRatingFraction > 1) fRatingFraction = 1;
			
			// draw the remaining .5 stars
			if (((int)Math.floor((m_userRating+0.1) * 2)) % 2 != 0)
			{
				// For an odd half-step count the next step is drawn first at half alpha, for
				// example 4.5 gives 9 steps, so 1.0 of the bitmap is drawn faintly and 0.9125 at
				// full alpha on top.
				double fUpperRatingFraction = (Math.floor((m_userRating+0.1) * 2 + 1) / 10.0) + 0.125/10;
				if (fUpperRatingFraction < 0) fUpperRatingFraction = 0;
				if (fUpperRatingFraction > 1) fUpperRatingFraction = 1;
				
				// Half alpha, scaled by the icon's fade, so the row fades in with the icon.
				m_imagePaint.setAlpha((int)(fIconAlpha * 255 * 0.5f));
				canvas.drawBitmap(
						m_starsImage.getBitmap(), 
						new Rect(0, 0, (int)(nStarsSrcWidth * fUpperRatingFraction), nStarsSrcHeight),
						new Rect(m_rcAppDetailsText.left, nRatingY,
								m_rcAppDetailsText.left + (int)(nStarsDstWidth * fUpperRatingFraction), nRatingY + nStarsDstHeight),
								m_imagePaint);
			}
			
			// draw the actual stars
			m_imagePaint.setAlpha((int)(fIconAlpha * 255));
			// Source and destination are cut to the same fraction, so the visible part of the
			// stars keeps its shape.
			canvas.drawBitmap(
					m_starsImage.getBitmap(), 
					new Rect(0, 0, (int)(nStarsSrcWidth * fRatingFraction), nStarsSrcHeight),
					new Rect(m_rcAppDetailsText.left, nRatingY,
							m_rcAppDetailsText.left + (int)(nStarsDstWidth * fRatingFraction), nRatingY + nStarsDstHeight),
							m_imagePaint);
		}

		//
		// draw the action button and its text
		//
		cx = m_rcActionButton.centerX();
		// The button is scaled around its own center, so the pulse grows it evenly in all
		// directions.
		cy = m_rcActionButton.centerY();
		canvas.save();
		canvas.translate(cx, cy);
		canvas.scale(fActionButtonScale, fActionButtonScale);
		
		Rect rcButtonTranslated = new Rect(m_rcActionButton.left - cx, m_rcActionButton.top - cy, m_rcActionButton.right - cx, m_rcActionButton.bottom - cy);
		// Corner radius is 2% of the button width, for example 20 pixels for a 1000-pixel button.
		int nCornerSize = (int)((rcButtonTranslated.right - rcButtonTranslated.left) * 0.02f);
		if (m_bActionButtonPushed)
		{
			m_actionButtonPushedPaint.setAlpha((int)(fActionButtonAlpha * 255));
			canvas.drawRoundRect(new RectF(rcButtonTranslated), nCornerSize, nCornerSize, m_actionButtonPushedPaint);
		}
		else
		{
			m_actionButtonNormalPaint.setAlpha((int)(fActionButtonAlpha * 255));
			canvas.drawRoundRect(new RectF(rcButtonTranslated), nCornerSize, nCornerSize, m_actionButtonNormalPaint);
		}
		
		m_actionButtonTextPaint.setAlpha((int)(fActionButtonAlpha * 255));

		// The text is centered across the button width, using the size fitted in onSizeChanged.
		StaticLayout slActionButton = new StaticLayout(AFUtils.getActionButtonText(m_bIsFreeApp), m_actionButtonTextPaint, m_rcActionButton.width(), Layout.Alignment.ALIGN_CENTER, 1, 1, false);
		canvas.save();
		// Vertically centers the text block inside the button.
		canvas.translate(rcButtonTranslated.left, rcButtonTranslated.top + (rcButtonTranslated.height() - slActionButton.getHeight()) / 2);
		slActionButton.draw(canvas);
		canvas.restore();
		
		// Undoes the button's translate and scale before the close button is drawn.
		canvas.restore();
		
		//
		// draw the close button
		//

		if (m_bCloseButtonPushed)
		{
			// The close button draws one of its two pre-rendered bitmaps, depending on whether a
			// press is in its hit area.
			m_imagePaint.setAlpha((int)(fCloseButtonAlpha * 255));
			canvas.drawBitmap(m_closeButtonDownImage.getBitmap(), null, m_rcCloseButton, m_imagePaint);
		}
		else
		{
			m_imagePaint.setAlpha((int)(fCloseButtonAlpha * 255));
			canvas.drawBitmap(m_closeButtonNormalImage.getBitmap(), null, m_rcCloseButton, m_imagePaint);
		}

		//
		// if still animating, pump more frames passing on the main thread
		//
		
		if (!m_bStartupAnimsPlayed)
			((Activity)m_context).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// Asks for the next frame while the intro runs; once the intro is done, frames
					// come only from tilt, touch or other invalidations.
					invalidate();
				}
			});
	}

	// a landscape element is, e.g., an interface element on a tablet in landscape mode
	private Rect getLandscapeElemRect(Rect source, int nSourceWidth, int nSourceHeight)
	{
		// Scales the origin and the size separately from a reference canvas of nSourceWidth by
		// nSourceHeight into the layout area. For example, on a 1920x1060 layout with the
		// 1730x1080 reference, left 17 becomes 18 and width 66 becomes 73. Products are taken
		// before dividing, so integer rounding loses under a pixel.
		Rect dest = new Rect();

		// multiply original rect by screen/source ratio
		dest.left   = m_nViewX + source.left   * m_nViewWidth  / nSourceWidth;
		dest.top    = m_nViewY + source.top    * m_nViewHeight / nSourceHeight;
		dest.right  = dest.left + (source.right - source.left) * m_nViewWidth / nSourceWidth;
		dest.bottom = dest.top  + (source.bottom  - source.top)  * m_nViewHeight / nSourceHeight;
		
		return dest;
	}
	
	// a portrait element is, e.g., an interface element on a phone in portrait mode
	private Rect getPortraitElemRect(Rect source, int nSourceHeight, int nSourceWidth)
	{
		// Unlike the landscape helper, each edge is scaled independently, and the height parameter
		// comes first. Callers pass 2048, 1536 or 1920, 1080, meaning portrait references 1536 or
		// 1080 pixels wide.
		Rect dest = new Rect();
		dest.left   = m_nViewX + source.left   * m_nViewWidth  / nSourceWidth;
		dest.top    = m_nViewY + source.top    * m_nViewHeight / nSourceHeight;
		dest.right  = m_nViewX + source.right  * m_nViewWidth  / nSourceWidth;
		dest.bottom = m_nViewY + source.bottom * m_nViewHeight / nSourceHeight;
		
		return dest;
	}
	
	private Rect getLandscapeBitmapRect(Bitmap bm, Rect source, int nSourceWidth, int nSourceHeight, AFSushiElemAlignment align)
	{
		// Scales the reference rect like the element helpers, then corrects one dimension so the
		// rect matches the bitmap's aspect ratio, so the bitmap is drawn undistorted.
		Rect dest = new Rect();
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
	
		// multiply original rect by screen/source ratio
		dest.left   = m_nViewX + source.left   * m_nViewWidth  / nSourceWidth;
		dest.top    = m_nViewY + source.top    * m_nViewHeight / nSourceHeight;
		dest.right  = m_nViewX + source.right  * m_nViewWidth  / nSourceWidth;
		dest.bottom = m_nViewY + source.bottom * m_nViewHeight / nSourceHeight;
		
		// A tall rect keeps its height and recomputes its width; otherwise it keeps its width and
		// recomputes its height.
		if (dest.height() > dest.width())
		{
			int nCorrectDestWidth = dest.height() * bmWidth / bmHeight;
			// delta is the excess to remove; it is negative when the bitmap is relatively wider,
			// and then the rect grows on the chosen side.
			int delta = dest.width() - nCorrectDestWidth;
			
			if (align == AFSushiElemAlignment.SUSHI_ELEM_CENTER)
			{
				// CENTER splits the change, for example delta 7 moves left in by 3 and right in by
				// 4, for a total of exactly 7.
				dest.left += delta / 2;
				dest.right -= delta - delta / 2;
			}
			else if (align == AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM)
			{
				dest.left += delta;
			}
			else
			{
				dest.right -= delta;
			}
		}
		else
		{
			// For example a square icon in a 200x160 rect needs a height of 200, so delta is -40
			// and LEFT_TOP moves the bottom down by 40.
			int nCorrectDestHeight = dest.width() * bmHeight / bmWidth;
			int delta = dest.height() - nCorrectDestHeight;
	
			if (align == AFSushiElemAlignment.SUSHI_ELEM_CENTER) 
			{
				dest.top += delta / 2;
				dest.bottom -= delta - delta / 2;
			}
			else if (align == AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM)
			{
				dest.top += delta;
			}
			else
			{
				dest.bottom -= delta;
			}
		}
		
		return dest;
	}
	
	private Rect getPortraitBitmapRect(Bitmap bm, Rect source, int nSourceHeight, int nSourceWidth, AFSushiElemAlignment align)
	{
		// Same aspect fitting as getLandscapeBitmapRect, with the portrait parameter order of
		// height before width.
		Rect dest = new Rect();
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
	
		// multiply original rect by screen/source ratio
		dest.left   = m_nViewX + source.left   * m_nViewWidth  / nSourceWidth;
		dest.top    = m_nViewY + source.top    * m_nViewHeight / nSourceHeight;
		dest.right  = m_nViewX + source.right  * m_nViewWidth  / nSourceWidth;
		dest.bottom = m_nViewY + source.bottom * m_nViewHeight / nSourceHeight;
		
		// Uses the same rule as the landscape version: tall rects keep height, others keep width.
		if (dest.height() > dest.width())
		{
			int nCorrectDestWidth = dest.height() * bmWidth / bmHeight;
			int delta = dest.width() - nCorrectDestWidth;
			
			if (align == AFSushiElemAlignment.SUSHI_ELEM_CENTER)
			{
				dest.left += delta / 2;
				dest.right -= delta - delta / 2;
			}
			else if (align == AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM)
			{
				dest.left += delta;
			}
			else
			{
				dest.right -= delta;
			}
		}
		else
		{
			int nCorrectDestHeight = dest.width() * bmHeight / bmWidth;
			int delta = dest.height() - nCorrectDestHeight;
	
			if (align == AFSushiElemAlignment.SUSHI_ELEM_CENTER) 
			{
				dest.top += delta / 2;
				dest.bottom -= delta - delta / 2;
			}
			else if (align == AFSushiElemAlignment.SUSHI_ELEM_RIGHT_BOTTOM)
			{
				dest.top += delta;
			}
			else
			{
				dest.bottom -= delta;
			}
		}
		
		return dest;
	}
	
	/*********************************************************
	 * 
	 * Animation / tilt data functions
	 * 
	 *********************************************************/
	
	private float[] lowPass(float[] input, float[] output)
	{
		// Exponential smoothing: each output moves 20% of the way toward the new sample, for
		// example from 0 toward 10 gives 2. With no previous output, the raw sample becomes the
		// starting state.
		if (output != null)
		{
			for (int i=0; i < input.length; i++)
				output[i] = output[i] + ACCELEROMETER_ALPHA * (input[i] - output[i]);
			return output;
		}
		else
			return input;
	}

	/**
	 * Filters each accelerometer sample and passes it on. It runs under the view's lock, so
	 * onAccelerometerChanged never overlaps pause, resume or finish changing the listener.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		synchronized (this)
		{
			switch (event.sensor.getType())
			{
				case Sensor.TYPE_ACCELEROMETER:
					// The values are cloned because the first sample is kept as the filter state,
					// and the event's array is not kept past the callback.
					m_accelVals = lowPass(event.values.clone(), m_accelVals);
					if (m_accelVals != null)
						onAccelerometerChanged(m_accelVals[0], m_accelVals[1], m_accelVals[2]);
					break;
			}
		}
		
	}

	@Override
	public void onAccuracyChanged(
			Sensor sensor, int accuracy
			)
	{
	}
}
