package com.norvinex.adUnitJAR.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAdDisplayEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Sashimi ad view.
 */
@SuppressWarnings("deprecation")
public class AFAdSDKSashimiView extends View
{
	// =============================
	// =============================
	// = Classes/Interfaces
	// =============================
	// =============================
	
	public static enum AFAdSDKSashimiStyleMode
	{
		AFAdSDKSashimiMinimalStyleModeLight,
		AFAdSDKSashimiMinimalStyleModeDark
	}
	
	public static enum AFAdSDKSashimiAssetTypeface
	{
		AFAdSDKSashimiAssetTypefaceRegular,
		AFAdSDKSashimiAssetTypefaceBold,
		AFAdSDKSashimiAssetTypefaceBlack
	}
	

	/**
	 * Images assets used for this ad.
	 */
	public static enum AFAdSDKSashimiAssetBitmap
	{
		/**
		 * The "Ad" badge for light background.
		 */
		AFAdSDKSashimiAssetBitmapAdBadgeLight,
		/**
		 * The "Ad" badge for dark background.
		 */
		AFAdSDKSashimiAssetBitmapAdBadgeDark,
		/**
		 * A rounded mask.
		 */
		AFAdSDKSashimiAssetBitmapRoundedMask,
	}
	
	public interface AFAdSDKSashimiAssetsReceivedListener
	{
		void onAssetsReceived();
	}
	
	public interface AFAdSDKSashimiDisplayListener
	{
		void onSashimiDisplayed();
	}
	
	// =============================
	// =============================
	// = Members
	// =============================
	// =============================
	
	private static final String TAG = "AFAdSDK.AFAdSDKSashimiView";
	
	private AFAdSDKSashimiAssetsReceivedListener m_assetsReceivedListener;
	private AFAdSDKSashimiDisplayListener m_displayListener;
	
	private Context m_context;
	private Ad m_ad;
	
	private boolean m_bAssetsReceived;
	private boolean m_bDisplayNotified;
	
	private Bitmap m_adScreenshotBitmap;
	private Bitmap m_adIconBitmap;
	private AFAdSDK.AFAdSizeProvider m_sizeProvider;
	
	private String m_strAdAppName = "";
	private String m_strAdAppCategory = "";
	private String m_strAdAppDescription = "";
	private String m_strAdAppPrice = "";
	private long m_nAdAppId;
	private String m_strAdAppPackageName;
	private long m_nCampaignId;

	private Ad.AFFlatAdType m_nFlatAdType;

	private AFAdSDKPrivateAdDisplayEvents m_adDisplayEvents;
	
	private Timer m_impressionCheckTimer = null;
	private int m_nImpressionCheckState = 0;
	// The timers run the check on the UI thread, where the view is laid out
	private final Runnable m_impressionCheck = new Runnable()
	{
		@Override
		public void run()
		{
			onCheckForImpression();
		}
	};

	// =============================
	// =============================
	// = Methods
	// =============================
	// =============================
	
	public AFAdSDKSashimiView(Context context, Ad adData, AFAdSDK.AFAdSizeProvider sizeProvider)
	{
		super(context);
		
		m_context = context;
		m_ad = adData;
		m_sizeProvider = sizeProvider;
	}

	public void setOnAssetsReceivedListener(AFAdSDKSashimiAssetsReceivedListener listener)
	{
		m_assetsReceivedListener = listener;
		
		// So if the assets have already been received, let's call the listener immediately.
		if(m_assetsReceivedListener != null && m_bAssetsReceived)
		{
			m_assetsReceivedListener.onAssetsReceived();
		}
	}
	
	public void setOnDisplayListener(AFAdSDKSashimiDisplayListener listener)
	{
		m_displayListener = listener;
		
		// Let's call the listener immediately if ready
		if(m_sizeProvider != null && m_bAssetsReceived && m_displayListener != null && !m_bDisplayNotified)
		{
			m_bDisplayNotified = true;
			m_displayListener.onSashimiDisplayed();
		}
	}

	public void onAssetsReceived(Bitmap adIconBitmap, Bitmap adScreenshotBitmap)
	{
		// Only the first delivery is kept. Later calls neither replace the bitmaps nor notify the
		// listener again.
		if(!m_bAssetsReceived)
		{
			m_bAssetsReceived = true;
			
			m_adIconBitmap = adIconBitmap;
			m_adScreenshotBitmap = adScreenshotBitmap;
			
			requestLayout();
			invalidate();
			
			if(null != m_assetsReceivedListener)
			{
				m_assetsReceivedListener.onAssetsReceived();
			}
		}
	}

	public Bitmap getAdIconBitmap()
	{
		return m_adIconBitmap;
	}

	public Bitmap getAdScreenshotBitmap()
	{
		return m_adScreenshotBitmap;
	}

	/**
	 * This must run before any tracking method. onAdClicked, trackDismissal and the impression all
	 * use m_adDisplayEvents and these ids.
	 */
	public void setAppDetails(
			long nAppId,
			long nCampaignId, 
			String strAdAppPackageName,
			Ad.AFFlatAdType nFlatType,
			AFAdSDKPrivateAdDisplayEvents adDisplayEvents)
	{
		m_nAdAppId = nAppId;
		m_nCampaignId = nCampaignId;
		m_strAdAppPackageName = strAdAppPackageName;
		m_nFlatAdType = nFlatType;
		m_adDisplayEvents = adDisplayEvents;
		
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("target_app_id", ((Long)m_nAdAppId).toString());
		mapParams.put("campaign_id", ((Long)m_nCampaignId).toString());
		mapParams.put("ad_format", ((Integer)AFUtils.getEventAdFormat(m_nFlatAdType)).toString());
		m_adDisplayEvents.trackEvent(106, mapParams);
	}
	
	public void finish()
	{
		// Do nothing.
	}

	public void trackDismissal(boolean bByUser)
	{
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("target_app_id", ((Long)m_nAdAppId).toString());
		mapParams.put("campaign_id", ((Long)m_nCampaignId).toString());
		mapParams.put("ad_format", ((Integer)AFUtils.getEventAdFormat(m_nFlatAdType)).toString());
		// User and non-user dismissals are reported under different event codes.
		if (bByUser)
		{
			m_adDisplayEvents.trackEvent(102, mapParams);
		}
		else
		{
			m_adDisplayEvents.trackEvent(107, mapParams);
		}
	}
	
	/**
	 * @return The AppID of the displayed app.
	 */
	public long getAdAppId()
	{
		return m_nAdAppId;
	}

	/**
	 * @return Type of ad
	 */
	public Ad.AFFlatAdType getFlatAdType()
	{
		return m_nFlatAdType;
	}
	
	/**
	 * Get the style mode for this view.
	 * @return The current style mode.
	 */
	public AFAdSDKSashimiStyleMode getStyleMode()
	{
		// Style and colours are fixed. The matching setters ignore their arguments.
		return AFAdSDKSashimiStyleMode.AFAdSDKSashimiMinimalStyleModeLight;
	}
	
	/**
	 * Change the style mode for this view.
	 * @param nStyleMode The style mode to apply.
	 */
	public void setStyleMode(AFAdSDKSashimiStyleMode nStyleMode)
	{
		// Do nothing. We always stay in AFAdSDKSashimiMinimalStyleModeLight mode.
	}
	
	
	public Typeface getTypeface(AFAdSDKSashimiAssetTypeface nAssetTypeface)
	{
		Typeface typefaceReturn = null;
		switch(nAssetTypeface)
		{
			case AFAdSDKSashimiAssetTypefaceRegular:
			typefaceReturn = AFUtils.loadStaticTypeface(m_context, "affont.ttf");
			break;
			case AFAdSDKSashimiAssetTypefaceBold:
			typefaceReturn = AFUtils.loadStaticTypeface(m_context, "affontbold.ttf");
			break;
			case AFAdSDKSashimiAssetTypefaceBlack:
			typefaceReturn = AFUtils.loadStaticTypeface(m_context, "affontblack.ttf");
			break;
		}
		
		return typefaceReturn;
	}
	
	/**
	 * Get the requested asset image drawable.
	 * @param nAssetBitmap The desired asset.
	 * @return The asset drawable.
	 */
	public BitmapDrawable getAssetDrawable(AFAdSDKSashimiAssetBitmap nAssetBitmap)
	{
		BitmapDrawable drawableReturn = null;
		
		switch(nAssetBitmap)
		{
			case AFAdSDKSashimiAssetBitmapAdBadgeLight:
				drawableReturn = AFUtils.loadStaticBitmap(m_context, "adbadgedark.png");
				break;
			case AFAdSDKSashimiAssetBitmapAdBadgeDark:
				drawableReturn = AFUtils.loadStaticBitmap(m_context, "adbadgelight.png");
				break;
			case AFAdSDKSashimiAssetBitmapRoundedMask:
				drawableReturn = AFUtils.loadStaticBitmap(m_context, "round_mask.png");
				break;
		}
		
		return drawableReturn;
		
	}
	
	public Bitmap multiplyBitmaps(Bitmap bm1, Bitmap bm2)
	{
		return AFUtils.multiplyBitmaps(bm1, bm2);
	}
	
	/**
	 * Get the color of the upper pane background.
	 * @return The color.
	 */
	public int getContentBackgroundColor()
	{
		return 0xFFFFFFFF;
	}
	
	/**
	 * Set the color of the upper pane background.
	 * @param nColor The color.
	 */
	public void setContentBackgroundColor(int nColor)
	{
		// Do nothing
	}
	
	public CharSequence getTitleText()
	{
		return (m_strAdAppName != null) ? m_strAdAppName : "";
	}
	
	public void setTitleText(CharSequence strTitle)
	{
		if(strTitle != null)
			m_strAdAppName = strTitle.toString();
		else
			m_strAdAppName = "";
	}
	
	/**
	 * Get the color of the title text.
	 * @return The color.
	 */
	public int getTitleTextColor()
	{
		return 0xFFFFFFFF;
	}
	
	/**
	 * Set the color of the title text.
	 * @param nColor The color.
	 */
	public void setTitleTextColor(int nColor)
	{
		// Do nothing
	}

	public CharSequence getCategoryText()
	{
		return (m_strAdAppCategory != null) ? m_strAdAppCategory : "";
	}
	
	public void setCategoryText(CharSequence strCategory)
	{
		if(strCategory != null)
			m_strAdAppCategory = strCategory.toString();
		else
			m_strAdAppCategory = "";
	}
	
	/**
	 * Get the color of the category text.
	 * @return The color.
	 */
	public int getCategoryTextColor()
	{
		return 0xFFFFFFFF;
	}
	
	/**
	 * Set the color of the category text.
	 * @param nColor The color.
	 */
	public void setCategoryTextColor(int nColor)
	{
		// Do nothing
	}
	
	public CharSequence getTaglineText()
	{
		return (m_strAdAppDescription != null) ? m_strAdAppDescription : "";
	}
	
	public void setTaglineText(CharSequence strTagline)
	{
		if(strTagline != null)
			m_strAdAppDescription = strTagline.toString();
		else
			m_strAdAppDescription = "";
	}
	
	/**
	 * Get the color of the tagline text.
	 * @return The color.
	 */
	public int getTaglineTextColor()
	{
		return 0xFFFFFFFF;
	}
	
	/**
	 * Set the color of the tagline text.
	 * @param nColor The color.
	 */
	public void setTaglineTextColor(int nColor)
	{
		// Do nothing
	}
	
	public CharSequence getPriceText()
	{
		// This is never null, because the field starts as "" and the setter maps null to "".
		return m_strAdAppPrice;
	}
	
	public void setPriceText(CharSequence strPrice)
	{
		if(strPrice != null)
			m_strAdAppPrice = strPrice.toString();
		else
			m_strAdAppPrice = "";
	}
	
	/**
	 * Get the color of the price text.
	 * @return The color.
	 */
	public int getPriceTextColor()
	{
		return 0xFFFFFFFF;
	}
	
	/**
	 * Set the color of the price text.
	 * @param nColor The color.
	 */
	public void setPriceTextColor(int nColor)
	{
		// Do nothing
	}
	
	/**
	 * Get the color of the price background.
	 * @return The color.
	 */
	public int getPriceBackgroundColor()
	{
		return 0xFFFFFFFF;
	}
	
	/**
	 * Set the color of the price background.
	 * @param nColor The color.
	 */
	public void setPriceBackgroundColor(int nColor)
	{
		// Do nothing
	}
	
	public boolean canDrawPrice()
	{
		return AFUtils.canDrawPriceString(m_strAdAppPrice);
	}
	
	/**
	 * Get the color of the call to action button.
	 * @param bPushedState Tell if we need the color of the button pushed or not.
	 * @return The color.
	 */
	public int getCallToActionButtonColor(boolean bPushedState)
	{
		return 0xFFFFFFFF;
	}
	
	/**
	 * Set the color of the call to action button.
	 * @param bPushedState Tell if we need the color of the pushed state button or not.
	 * @param nColor The color.
	 */
	public void setCallToActionButtonColor(boolean bPushedState, int nColor)
	{
		// Do nothing
	}
	
	/**
	 * Get the color of the icon border.
	 * @return The color.
	 */
	public int getIconBorderColor()
	{
		return 0xFFFFFFFF;
	}
	
	/**
	 * Set the color of the icon border.
	 * @param nColor The color.
	 */
	public void setIconBorderColor(int nColor)
	{
		// Do nothing
	}
	
	/**
	 * Get the color of the blur overlay.
	 * @return The color.
	 */
	public int getBlurOverlayColor()
	{
		return 0x4CFFFFFF;
	}
	
	/**
	 * Set the color of the blur overlay.
	 * @param nColor The color.
	 */
	public void setBlurOverlayColor(int nColor)
	{
		// Do nothing
	}
	
	/**
	 * Get the blur radius.
	 * @return The blur radius.
	 */
	public float getBlurRadius()
	{
		return 30.0f;
	}
	
	/**
	 * Set the blur radius.
	 * @param fRadius The blur radius.
	 */
	public void setBlurRadius(float fRadius)
	{
		// Do nothing
	}
	
	protected void onAdClicked()
	{
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("target_app_id", ((Long)m_nAdAppId).toString());
		mapParams.put("campaign_id", ((Long)m_nCampaignId).toString());
		mapParams.put("ad_format", ((Integer)AFUtils.getEventAdFormat(m_nFlatAdType)).toString());
		// The click is always tracked. The leave-application notices, install tracking and store
		// launch happen only with a non-empty package name.
		m_adDisplayEvents.trackEvent(101, mapParams);
		
        // Only open the store when a package name is known
        if (m_strAdAppPackageName!=null && m_strAdAppPackageName.length()>0)
        {
            // Tell the application we're leaving
            AFAdSDKEventsDelegate eventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
            if(eventsDelegate!=null)
                eventsDelegate.onLeaveApplication();
            
            // Tell the advanced events delegates also
            List<AFAdSDKEventsDelegate> eventsDelegates = ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
            for(AFAdSDKEventsDelegate curDelegate : eventsDelegates)
            	curDelegate.onLeaveApplication();
            
            // Also send this event to JNI
            ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(14);
            
            // And track the install
            ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).trackAppInstall(m_nAdAppId, m_strAdAppPackageName);
            
            AFUtils.launchAppInStore(
					m_context,
					m_nAdAppId,
					m_strAdAppPackageName,
					m_nFlatAdType,
					m_nCampaignId);
        }
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The view measures 0x0 until both a size provider exists and the assets are in. This is
		// why onAssetsReceived requests a layout.
		if(m_sizeProvider != null && m_bAssetsReceived)
		{
			AFAdSDK.AFAdSize adSize = m_sizeProvider.provideSize();
			
			int nFinalHeight = adSize.height;
			// 48 is the minimal height for Sashimi ads
			// This value corresponds to mdpi devices
			float fMinHeight = (float) 48.0;
			// The cast to Activity throws when the context is not an Activity. The catch then
			// keeps the 48 pixel minimum.
			try
			{
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) m_context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				// mdpi and lower devices
				if (metrics.density<=(float) 1.0) fMinHeight = (float) 48.0;
				// hdpi devices
				if (metrics.density>(float) 1.0 && metrics.density<=(float) 1.5) fMinHeight = (float) 72.0;
				// xhdpi devices
				if (metrics.density>(float) 1.5 && metrics.density<=(float) 2.0) fMinHeight = (float) 96.0;
				// higher density devices
				if (metrics.density>(float) 2.0) fMinHeight = (float) 110.0;
				
				af_Log.d("AFAdSDK.AFAdSDKSashimiView", "density is "+metrics.density+", min height is "+fMinHeight);
			}
			catch (Exception e1) {}
			
			// The minimum grows with density, so a 1.5 density screen gets at least 72 pixels in
			// height. Heights from the size provider below that are raised to it.
			int nPixelsHeight = (int) (fMinHeight);
			
			if (nFinalHeight<nPixelsHeight) nFinalHeight = nPixelsHeight;
			
			setMeasuredDimension(
					View.MeasureSpec.makeMeasureSpec(adSize.width, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(nFinalHeight, View.MeasureSpec.UNSPECIFIED));
			
			// Let's call the listener if ready
			if(m_displayListener != null && !m_bDisplayNotified)
			{
				m_bDisplayNotified = true;
				m_displayListener.onSashimiDisplayed();
			}
			
			// A view just seen visible waits out its delay before the impression
			if(m_nImpressionCheckState != 1)
				onCheckForImpression();
		}
		else
		{
			setMeasuredDimension(0, 0);
		}
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	}
	
	/**
	 * Runs the impression state machine. State 0 means not yet seen: it re-checks every 0.5s.
	 * State 1 means seen visible once: it re-checks after 0.8s and records the impression only if
	 * the view is still visible. State 2 means the impression is recorded, and no further timer is
	 * scheduled. It is reached from onMeasure and from the posted m_impressionCheck.
	 */
	private void onCheckForImpression()
	{
		synchronized(this)
		{
			// Is the view visible (60% at least) ?
			boolean bViewIsVisible = false;
			Rect visibleRect = new Rect();
			
			if(getGlobalVisibleRect(visibleRect))
			{
				// Visible means at least 30x30 pixels on screen and at least 60% of the full area.
				// For example, a 200x100 view needs a visible area of at least 12000 pixels.
				if(visibleRect.width() >= 30 && visibleRect.height() >= 30 && ((visibleRect.width() * visibleRect.height()) >= (getWidth() * getHeight() * 6 / 10)))
				{
					bViewIsVisible = true;
				}
			}
			
			// Any pending check is cancelled before a new one is scheduled, so at most one timer
			// is ever pending for this view.
			if(null != m_impressionCheckTimer)
			{
				m_impressionCheckTimer.cancel();
				m_impressionCheckTimer = null;
			}
			
			switch(m_nImpressionCheckState)
			{
				case 0:
				{
					if(bViewIsVisible)
					{
						m_nImpressionCheckState = 1;
						m_impressionCheckTimer = new Timer();
						m_impressionCheckTimer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								// TimerTask runs on the Timer's own thread. post() hands the check
								// back to the UI thread, where the visibility rectangle can be
								// read.
								post(m_impressionCheck);
							}
						}, 800); // 0.8s
					}
					else
					{
						m_nImpressionCheckState = 0;
						m_impressionCheckTimer = new Timer();
						m_impressionCheckTimer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								post(m_impressionCheck);
							}
						}, 500); // 0.5s
					}
					break;
				}
				case 1:
				{
					
					if(bViewIsVisible)
					{
						// State is set to 2 before the event is tracked, so later checks fall into
						// case 2 and the impression is reported only once.
						m_nImpressionCheckState = 2;
						onSashimiAdImpression();
					}
					else
					{
						m_nImpressionCheckState = 0;
						m_impressionCheckTimer = new Timer();
						m_impressionCheckTimer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								post(m_impressionCheck);
							}
						}, 500); // 0.5s
					}
					break;
				}
				case 2:
				{
					break;
				}
			}
		}
	}
	
    private void onSashimiAdImpression()
    {
        af_Log.v(TAG, "record Sashimi ad impression");
        
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("target_app_id", ((Long)m_nAdAppId).toString());
		mapParams.put("campaign_id", ((Long)m_nCampaignId).toString());
		mapParams.put("ad_format", ((Integer)AFUtils.getEventAdFormat(m_nFlatAdType)).toString());
		m_adDisplayEvents.trackEvent(100, mapParams);
    }
    
	 /**
	  * Removes both the timer and any check already posted to the UI thread. Without this, a
	  * pending check can still fire after cleanup.
	  */
	 public void internalCleanup()
	 {
		 // Do not forget to cancel the timer since we may never get the signal !
		 if(null != m_impressionCheckTimer)
		 {
			 m_impressionCheckTimer.cancel();
			 m_impressionCheckTimer = null;
		 }
		 removeCallbacks(m_impressionCheck);
	 }
	 
	 // Content access
	public String getIconURL()
	{
		String strReturn = null;
		try 
		{
			strReturn = m_ad.getApp().getIconURL();
		}
		catch (Exception e)
		{}
		
		return strReturn;
	}
	
	public List<String> getScreenshotURLs()
	{
		List<String> strReturn = null;
		try
		{
			strReturn = m_ad.getApp().getScreenShotURLs();
		}
		catch (Exception e)
		{}		
		return strReturn;
	}
	
	public String getAppName()
	{
		String strReturn = null;
		try 
		{
			strReturn = m_ad.getApp().getDisplayableTitle();
		}
		catch (Exception e)
		{}		
		return strReturn;
	}
	
	public String getAppCategory()
	{
		String strReturn = null;
		try 
		{
			strReturn = m_ad.getApp().getCategory();
		}
		catch (Exception e)
		{}
		
		return strReturn;
	}
	
	public String getAppTagline()
	{
		String strReturn = null;
		try 
		{
			strReturn = m_ad.getApp().getTagline();
		}
		catch (Exception e)
		{}
		
		return strReturn;
	}
	
	public String getCallToActionButtonText()
	{
		return AFUtils.getActionButtonText();
	}
	
	public Bitmap getExtScreenshotAsBitmap(float fBlurRadius, int dw, int dh)
	{
		Bitmap returnBm = null;
		
		try
		{
			if(null != m_adScreenshotBitmap)
			{
				// Scale the received bitmap to a lower one and apply the blur effect
				Bitmap smallBm = Bitmap.createScaledBitmap(m_adScreenshotBitmap, 50, 50, true);
				Bitmap blurredBm = AFUtils.blurBitmap(smallBm, (int) ((fBlurRadius + 14) / 15));
				BitmapDrawable blurredBmD = new BitmapDrawable(m_context.getResources(), blurredBm);
				
				// Create the device picture
				BitmapDrawable deviceBmD = AFUtils.loadStaticBitmap(m_context, "phone_front.png");
				
				// Create the background bitmap and canvas
				returnBm = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(returnBm);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setFilterBitmap(true);
				
				// Draw the blurred bitmap
				Paint blurPaint = new Paint();
				blurPaint.setColor(0x2CFFFFFF);
				
				int nSrcWidth = m_adScreenshotBitmap.getWidth();
				int nSrcHeight = m_adScreenshotBitmap.getHeight();
				int nDestHeight = dh;
				// The blurred background covers the whole target while keeping the screenshot's
				// aspect ratio. For a 480x800 source on 600x400, the width would be 240, so it
				// becomes 600 and the height becomes 1000.
				int nDestWidth = nSrcWidth * nDestHeight / nSrcHeight;
				if(nDestWidth < dw)
				{
					nDestWidth = dw;
					nDestHeight = nSrcHeight * nDestWidth / nSrcWidth;
				}
				
				// Enlarge a bit
				nDestWidth += nDestWidth / 10;
				nDestHeight += nDestHeight / 10;
				
				int nDw = dw / 2;
				int nDh = dh / 2;
				blurredBmD.setBounds(
						nDw - nDestWidth / 2,
						nDh - nDestHeight / 2,
						nDestWidth / 2 + nDw,
						nDestHeight / 2 + nDh);
				blurredBmD.draw(c);
				// The rectangle reaches one pixel past each edge so the translucent white wash
				// covers the whole bitmap.
				c.drawRect(new RectF(-1, -1, dw + 1, dh + 1), blurPaint);
				
				
				// Draw the receiver
			    nSrcWidth = m_adScreenshotBitmap.getWidth();
			    nSrcHeight = m_adScreenshotBitmap.getHeight();
			    // The sharp screenshot takes half the target width, is centred horizontally, and
			    // keeps its aspect ratio. nTop is 0 for any non-negative height.
			    nDestWidth = (int) (dw * 0.5);
			    nDestHeight = nSrcHeight * nDestWidth / nSrcWidth;
			    int nLeft = (dw - nDestWidth) / 2;
			    int nTop = (nDestHeight < 0) ? (0 - nDestHeight) / 2 : 0;
			    
			    // The frame offsets are in screenshot pixels and are scaled by the same nDestWidth
			    // / nSrcWidth and nDestHeight / nSrcHeight ratios, so the frame stays aligned with
			    // the screenshot at any size.
			    deviceBmD.setBounds(
			    		nLeft - 28 * nDestWidth / nSrcWidth,
			    		nTop - 93 * nDestHeight / nSrcHeight,
			    		nLeft + nDestWidth + (deviceBmD.getBitmap().getWidth() - 512) * nDestWidth / nSrcWidth,
			    		nTop + nDestHeight + (deviceBmD.getBitmap().getHeight() - 954) * nDestHeight / nSrcHeight);
			    deviceBmD.draw(c);
			    c.drawBitmap(
			    		m_adScreenshotBitmap,
			    		null,
			    		new Rect(nLeft, nTop, nLeft + nDestWidth, nTop + nDestHeight),
			    		paint);
			    // Returns null when there is no screenshot or when any step throws, for example a
			    // zero source width or height.
			    return returnBm;
			}
		}
		catch(Exception e)
		{
			af_Log.d(TAG, "exception in getExtScreenshotAsBitmap: " + e.toString());
		}
        
		return null;
	}
}
