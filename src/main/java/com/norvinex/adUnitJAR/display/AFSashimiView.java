/*
 * Renders one app ad as a custom-drawn Android view: icon, title, category, a one-line tagline, a
 * call-to-action button, an ad badge and an optional diagonal price banner. For the Sashimi_ge
 * flat ad type it also draws a blurred screenshot backdrop with a device frame above the ad area.
 * The constructor prepares paints and fonts in the light style, and onAssetsReceived turns the
 * icon and screenshot (or bundled defaults) into masked, blurred and framed drawables.
 * onSizeChanged caps the ad area from the display metrics and fits text sizes to it, and
 * dispatchDraw lays everything out from those shared fields on each redraw. Touches toggle a
 * pressed state that is redrawn on the UI thread, a release reports the ad click, and finish
 * recycles the icon so drawing stops.
 */
package com.norvinex.adUnitJAR.display;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;

/**
 * Draws the whole ad itself in dispatchDraw from fields that onAssetsReceived and onSizeChanged
 * fill; dispatchDraw draws nothing until both have run.
 */
public class AFSashimiView extends AFAdSDKSashimiView
{
	/**
	 * The context must be an Activity, because setActionButtonState casts it to one to reach the
	 * UI thread. Paints start with the light style's colors, matching the initial m_styleMode, so
	 * setStyleMode only rewrites them when a different mode is set.
	 */
	public AFSashimiView(Context context, Ad ad, AFAdSDK.AFAdSizeProvider adSizeProvider)
	{
		super(context, ad, adSizeProvider);
		
		m_context = context;
		
		m_styleMode = AFAdSDKSashimiStyleMode.AFAdSDKSashimiMinimalStyleModeLight;
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		m_backgroundPaint = new Paint();
		m_backgroundPaint.setColor(0xFFFFFFFF);
		
		m_appPriceBackgroundPaint = new Paint();
		m_appPriceBackgroundPaint.setColor(0xFFB3C833);
		m_appPriceBackgroundPaint.setAntiAlias(true);
		
		m_actionButtonNormalPaint = new Paint();
		m_actionButtonNormalPaint.setColor(0xFFB3C833);
		m_actionButtonNormalPaint.setAntiAlias(true);
		
		m_actionButtonPushedPaint = new Paint();
		m_actionButtonPushedPaint.setColor(0xFF939812);
		m_actionButtonPushedPaint.setAntiAlias(true);
		
		m_appNameTextPaint = new TextPaint();
		m_appNameTextPaint.setColor(0xFF474747);
		m_appNameTextPaint.setAntiAlias(true);
		
		m_appCategoryTextPaint = new TextPaint();
		m_appCategoryTextPaint.setColor(0xFFACACAC);
		m_appCategoryTextPaint.setAntiAlias(true);
		
		m_appDetailsTextPaint = new TextPaint();
		m_appDetailsTextPaint.setColor(0xFF474747);
		m_appDetailsTextPaint.setAntiAlias(true);
		
		m_appPriceTextPaint = new TextPaint();
		m_appPriceTextPaint.setColor(0xFFFFFFFF);
		m_appPriceTextPaint.setTextAlign(Paint.Align.CENTER);
		m_appPriceTextPaint.setAntiAlias(true);
		
		m_appIconBorderPaint = new Paint();
		m_appIconBorderPaint.setColor(0x00000000);
		m_appIconBorderPaint.setAntiAlias(true);
		
		m_blurOverlayPaint = new Paint();
		m_blurOverlayPaint.setColor(0x2cffffff);
		
		m_actionButtonTextPaint = new TextPaint();
		m_actionButtonTextPaint.setColor(0xFFFFFFFF);
		m_actionButtonTextPaint.setAntiAlias(true);
		
		// Light mode shows the dark badge; setStyleMode swaps in the light badge for the dark
		// style.
		m_adBadgeImage = AFUtils.loadStaticBitmap(context, "adbadgedark.png");
		
		m_normalTypeface = AFUtils.loadStaticTypeface(context, "affont.ttf");
		m_boldTypeface = AFUtils.loadStaticTypeface(context, "affontbold.ttf");
		m_blackTypeface = AFUtils.loadStaticTypeface(context, "affontblack.ttf");
		
		// A font that fails to load leaves that paint on the default typeface; onSizeChanged also
		// sizes the price text larger when the normal font is missing.
		if (null != m_normalTypeface)
		{
			m_appCategoryTextPaint.setTypeface(m_normalTypeface);
			m_appDetailsTextPaint.setTypeface(m_normalTypeface);
		}
		if (null != m_boldTypeface)
		{
			m_appNameTextPaint.setTypeface(m_boldTypeface);
			m_actionButtonTextPaint.setTypeface(m_boldTypeface);
		}
		if (null != m_blackTypeface)
		{
			m_appPriceTextPaint.setTypeface(m_blackTypeface);
		}
	}
	
	/**
	 * Either bitmap may be null, in which case a bundled default is used, so after this call the
	 * icon, screenshot, blurred and device drawables are all set. The icon is combined with
	 * round_mask.png by multiplyBitmaps before it is stored.
	 */
	@Override
	public void onAssetsReceived(Bitmap adIconBitmap, Bitmap adScreenshotBitmap)
	{
		BitmapDrawable iconImage;
		
		if (null != adIconBitmap)
		{
			iconImage = new BitmapDrawable(m_context.getResources(), adIconBitmap);
		}
		else
		{
        	iconImage = AFUtils.loadStaticBitmap(m_context, "default_icon.png");
		}
		
        m_roundMaskImage = AFUtils.loadStaticBitmap(m_context, "round_mask.png");
        m_iconImage = new BitmapDrawable(m_context.getResources(), multiplyBitmaps(iconImage.getBitmap(), m_roundMaskImage.getBitmap()));
        
        if (null != adScreenshotBitmap)
        {
			m_screenshotImage = new BitmapDrawable(m_context.getResources(), AFUtils.fixBitmapEdges(adScreenshotBitmap));
        }
		else
		{
			m_screenshotImage = AFUtils.loadStaticBitmap(m_context, "default_screenshot.jpeg");
		}
        
        m_screenshotImage.setFilterBitmap(true);
        m_screenshotImage.setAntiAlias(true);
        
		// Only a real screenshot can be landscape; the default screenshot always selects the
		// portrait layout in dispatchDraw.
		if (null != adScreenshotBitmap)
		{
			m_bAdIsLandscape = (adScreenshotBitmap.getWidth() > adScreenshotBitmap.getHeight());
		}
		else
		{
			m_bAdIsLandscape = false;
		}
		
		// Initial blur: the screenshot is shrunk to 50 x 50 and blurred with radius (30 + 14) / 15
		// = 2.93, truncated to 2. setBlurRadius instead shrinks to 100 x 100 and uses (radius + 9)
		// / 10. The small bitmap is stretched back over the whole view when drawn, which makes the
		// blur coarse.
		m_fBlurRadius = 30;
		if (null != m_screenshotImage)
		{
	        Bitmap bitmap = Bitmap.createScaledBitmap(m_screenshotImage.getBitmap(), 50, 50, true);
	        bitmap = AFUtils.blurBitmap(bitmap, (int)((m_fBlurRadius + 14) / 15));
	        m_blurredImage = new BitmapDrawable(m_context.getResources(), bitmap);
	        // The device frame is loaded only here, together with the screenshot that
	        // dispatchDraw's Sashimi_ge branch draws inside it.
	        m_deviceImage = AFUtils.loadStaticBitmap(m_context, "phone_front.png");
		}
		
		super.onAssetsReceived(adIconBitmap, adScreenshotBitmap);
	}
	
	/**
	 * Marks the view finished so dispatchDraw draws nothing, then recycles the masked icon bitmap.
	 * Thanks to the null check, a second call only sets the flag again. Only the icon is recycled
	 * here.
	 */
	@Override
	public void finish()
	{
		m_bFinished = true;
		if (null != m_iconImage)
		{
			af_Log.d(CLASS_TAG, "recycle sashimi bitmaps");
			m_iconImage.getBitmap().recycle();
			m_iconImage = null;
		}
	}
	
	/// <property name="styleMode" mutable="true" />
	/// Selection between a dark style and a light style
	@Override
	public AFAdSDKSashimiStyleMode getStyleMode()
	{
		return m_styleMode;
	}
	/**
	 * Acts only when the mode changes, and then rewrites every paint color for that mode, so
	 * custom colors set earlier through the setters below are overwritten. Any value other than
	 * Dark selects the light colors. Dark gives the icon border a half-transparent black color
	 * with a matching LightingColorFilter and swaps to the light badge; the light branch clears
	 * the filter.
	 */
	@Override
	public void setStyleMode(AFAdSDKSashimiStyleMode nMode)
	{
		if (m_styleMode != nMode)
		{
			m_styleMode = nMode;
			if (AFAdSDKSashimiStyleMode.AFAdSDKSashimiMinimalStyleModeDark == m_styleMode)
			{
				m_backgroundPaint.setColor(0xFF474747);
				m_appNameTextPaint.setColor(0xFFFFFFFF);
				m_appCategoryTextPaint.setColor(0xFFACACAC);
				m_appDetailsTextPaint.setColor(0xFFFFFFFF);
				
				m_appPriceBackgroundPaint.setColor(0xFFB3C833);
				m_appPriceTextPaint.setColor(0xFFFFFFFF);
				
				m_actionButtonNormalPaint.setColor(0xFFB3C833);
				m_actionButtonPushedPaint.setColor(0xFF939812);
				m_appIconBorderPaint.setColor(0x88000000);
				m_appIconBorderPaint.setColorFilter(new LightingColorFilter(0x88000000, 1));
				m_blurOverlayPaint.setColor(0x2c000000);
				
				m_adBadgeImage = AFUtils.loadStaticBitmap(m_context, "adbadgelight.png");
			}
			else
			{
				m_backgroundPaint.setColor(0xFFFFFFFF);
				m_appNameTextPaint.setColor(0xFF474747);
				m_appCategoryTextPaint.setColor(0xFFACACAC);
				m_appDetailsTextPaint.setColor(0xFF474747);
				
				m_appPriceBackgroundPaint.setColor(0xFFB3C833);
				m_appPriceTextPaint.setColor(0xFFFFFFFF);
				
				m_actionButtonNormalPaint.setColor(0xFFB3C833);
				m_actionButtonPushedPaint.setColor(0xFF939812);
				m_appIconBorderPaint.setColor(0x00000000);
				m_appIconBorderPaint.setColorFilter(null);
				m_blurOverlayPaint.setColor(0x2cffffff);
				
				m_adBadgeImage = AFUtils.loadStaticBitmap(m_context, "adbadgedark.png");
			}
		}
	}
	
	/// <property name="backgroundColor" mutable="true" />
	/// Sets the background color
	@Override
	public int getContentBackgroundColor()
	{
		return m_backgroundPaint.getColor();
	}
	/**
	 * None of these color setters call invalidate, so a change shows on the next redraw.
	 */
	@Override
	public void setContentBackgroundColor(int nColor)
	{
		m_backgroundPaint.setColor(nColor);
	}
	
	/// <property name="titleTextColor" mutable="true" />
	/// Changes the title text color
	@Override
	public int getTitleTextColor()
	{
		return m_appNameTextPaint.getColor();
	}
	@Override
	public void setTitleTextColor(int nColor)
	{
		m_appNameTextPaint.setColor(nColor);
	}

	/// <property name="categoryTextColor" mutable="true" />
	/// Changes the category text color
	@Override
	public int getCategoryTextColor()
	{
		return m_appCategoryTextPaint.getColor();
	}
	@Override
	public void setCategoryTextColor(int nColor)
	{
		m_appCategoryTextPaint.setColor(nColor);
	}
	
	/// <property name="taglineTextColor" mutable="true" />
	/// Changes the tagline text color
	@Override
	public int getTaglineTextColor()
	{
		return m_appDetailsTextPaint.getColor();
	}
	@Override
	public void setTaglineTextColor(int nColor)
	{
		m_appDetailsTextPaint.setColor(nColor);
	}

	/// <property name="priceTextColor" mutable="true" />
	/// Changes the price text color
	@Override
	public int getPriceTextColor()
	{
		return m_appPriceTextPaint.getColor();
	}
	@Override
	public void setPriceTextColor(int nColor)
	{
		m_appPriceTextPaint.setColor(nColor);
	}

	/// <property name="priceBackgroundColor" mutable="true" />
	/// Changes the price badge background color
	@Override
	public int getPriceBackgroundColor()
	{
		return m_appPriceBackgroundPaint.getColor();
	}
	@Override
	public void setPriceBackgroundColor(int nColor)
	{
		m_appPriceBackgroundPaint.setColor(nColor);
	}


	/// <property name="callToActionButtonColor" mutable="true" />
	/// Call to action button color, for the normal or the pushed state
	@Override
	public int getCallToActionButtonColor(boolean bPushed)
	{
		return bPushed ? m_actionButtonPushedPaint.getColor() : m_actionButtonNormalPaint.getColor();
	}
	@Override
	public void setCallToActionButtonColor(boolean bPushed, int nColor)
	{
		if (bPushed) {
			m_actionButtonPushedPaint.setColor(nColor);
		} else {
			m_actionButtonNormalPaint.setColor(nColor);
		}
	}
	
	/// <property name="iconBorderColor" mutable="true" />
	/// Sets the icon border color
	@Override
	public int getIconBorderColor()
	{
		return m_appIconBorderPaint.getColor();
	}
	/**
	 * Unlike the other color setters, this one also installs a LightingColorFilter that multiplies
	 * by nColor and adds 1, the same pairing the dark style uses with 0x88000000.
	 */
	@Override
	public void setIconBorderColor(int nColor)
	{
		m_appIconBorderPaint.setColor(nColor);
		m_appIconBorderPaint.setColorFilter(new LightingColorFilter(nColor, 1));
	}
	
	/// <property name="blurOverlayColor" mutable="false" />
	/// Ad background blur overlay color; fixed, the setter ignores its argument
	@Override
	public int getBlurOverlayColor()
	{
		return 0x4cffffff;
	}
	@Override
	public void setBlurOverlayColor(int nColor)
	{
	}
	

	/// <property name="blurRadius" mutable="true" />
	/// Blur radius value
	@Override
	public float getBlurRadius()
	{
		return m_fBlurRadius;
	}
	/**
	 * The two comparisons skip the work when the radius is unchanged; a NaN argument fails both
	 * and is ignored. A positive radius blurs a 100 x 100 copy with (radius + 9) / 10 truncated,
	 * so 25 gives 3 and 1 gives 1. Zero or less shows the sharp screenshot instead. Before
	 * onAssetsReceived only the stored radius changes, and onAssetsReceived then resets it to 30.
	 */
	@Override
	public void setBlurRadius(float fRadius)
	{
		if (m_fBlurRadius < fRadius || m_fBlurRadius > fRadius)
		{
			m_fBlurRadius = fRadius;
			if (null != m_screenshotImage)
			{
				if (m_fBlurRadius > 0)
				{
					Bitmap bitmap = Bitmap.createScaledBitmap(m_screenshotImage.getBitmap(), 100, 100, true);
					bitmap = AFUtils.blurBitmap(bitmap, (int)((m_fBlurRadius + 9) / 10));
					m_blurredImage = new BitmapDrawable(m_context.getResources(), bitmap);
				}
				else
				{
					m_blurredImage = m_screenshotImage;
				}
				
			}
		}
	}
	
	/**
	 * Package-private hook from performClick into the base class's click reporting.
	 */
	void onActionButtonClicked()
	{
		onAdClicked();
	}
	
	/**
	 * Splits the view into the total area (w x h) and a smaller ad area bounded by a maximum
	 * derived from the display. It then fixes the text sizes and shrinks the call-to-action text
	 * until it fits its button. It sets m_bSizeKnown, which dispatchDraw needs before it draws
	 * anything.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		int nMaxWidth  = -1;
		int nMaxHeight = -1;
		int nDimForAdBadge = -1;
		
		m_bSizeKnown = true;
		
		// Derive the maximum ad size from the display metrics
		if (null != m_context)
		{
			WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
			if (null != wm)
			{
				Display display = wm.getDefaultDisplay();
				if (null != display)
				{
					@SuppressWarnings("deprecation") DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					
					// fXDots is widthPixels times densityDpi, clamped to 320*360 = 115200 ..
					// 480*400 = 192000.
					double fXDots = dm.widthPixels * dm.densityDpi;
					
					if (fXDots < 320.0 * 360.0)
					{
						fXDots = 320.0 * 360.0;
					}
					if (fXDots > 480.0 * 400.0)
					{
						fXDots = 480.0 * 400.0;
					}
					
					// The width fraction falls linearly from 0.9 at the lower clamp to 0.6 at the
					// upper one, because the span 192000 - 115200 is exactly 240*320 = 76800.
					// Example: 720 px at 320 dpi gives 230400, clamped to 192000, so the fraction
					// is 0.6 and nMaxWidth is 432. 480 px at 240 dpi gives 115200 and a fraction
					// of 0.9, also 432.
					nMaxWidth = (int)(dm.widthPixels * (0.9 - 0.3 * (fXDots - 320.0 * 360.0) / (240.0 * 320.0)));
					
					// Sashimi_ge uses a flatter 2.25:1 area (432 wide gives 192 high) than the 2:1
					// of other types (216 high).
					if (getFlatAdType() == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge)
					{
						nMaxHeight = (int)(nMaxWidth / 2.25);
					}
					else
					{
						nMaxHeight = nMaxWidth / 2;
					}

					// The badge scale uses the longer screen side, cut to 80% in portrait: 720 x
					// 1280 gives 1024.
					nDimForAdBadge = Math.max(dm.widthPixels, dm.heightPixels);
					if (dm.widthPixels < dm.heightPixels)
					{
						nDimForAdBadge = (int)(nDimForAdBadge * 0.8);
					}
				}
			}
		}
		
		m_nViewX = 0;
		m_nViewY = 0;
		m_nViewWidth = w;
		m_nViewHeight = h;
		m_nTotalViewWidth = w;
		m_nTotalViewHeight = h;
		// Without display metrics the maxima stay -1 and the ad area is the whole view. Otherwise
		// an over-wide view centers the ad area horizontally, and an over-tall one centers it
		// vertically. For Sashimi_ge it is instead pinned to the bottom, so the screenshot strip
		// fills the space above.
		if (nMaxWidth > 0 && nMaxHeight > 0)
		{
			if (m_nViewWidth > nMaxWidth)
			{
				m_nViewX = (m_nViewWidth - nMaxWidth) / 2;
				m_nViewWidth = nMaxWidth;
			}
			if (m_nViewHeight > nMaxHeight)
			{
				if (getFlatAdType() == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge)
				{
					// The ad area is anchored at the bottom of the view
					m_nViewY = m_nViewHeight - nMaxHeight;
					m_nViewHeight = nMaxHeight;
				}
				else
				{
					m_nViewY = (m_nViewHeight - nMaxHeight) / 2;
					m_nViewHeight = nMaxHeight;
				}
			}
		}
		af_Log.d(CLASS_TAG, "view changed to "+m_nViewX+","+m_nViewY+" "+w+" x "+h);

		int nImageWidth, nImageHeight;
		int nScaledWidth;
		int nScaledHeight;
		int nTextSize;
		CharSequence strText;
		
		// Text sizes follow the scaled icon height
		if (null != m_iconImage)
		{
			nImageWidth = m_iconImage.getBitmap().getWidth();
			nImageHeight = m_iconImage.getBitmap().getHeight();
		}
		else
		{
			nImageWidth = 1;
			nImageHeight = 1;
		}
		
		// Text sizes scale from 75% of the ad area height, and each is clamped to 8..90. With a
		// 192 px ad area that is 144, giving title 29, category 23, tagline 25 and price 25 (28
		// without the custom font).
		nScaledHeight = (int)(m_nViewHeight * m_fTextHeightFraction);
		nScaledWidth = nImageWidth * nScaledHeight / nImageHeight;
		
		nTextSize = (int)(nScaledHeight * 0.160 * 14.0 / 11.0);
		if (nTextSize < 8)
			nTextSize = 8;
		if (nTextSize > 90)
			nTextSize = 90;
		m_appNameTextPaint.setTextSize(nTextSize);
		
		nTextSize = (int)(nScaledHeight * 0.160);
		if (nTextSize < 8)
			nTextSize = 8;
		if (nTextSize > 90)
			nTextSize = 90;
		m_appCategoryTextPaint.setTextSize(nTextSize);
		
		nTextSize = (int)(nScaledHeight * 0.160 * 12.0 / 11.0) ;
		if (nTextSize < 8)
			nTextSize = 8;
		if (nTextSize > 90)
			nTextSize = 90;
		m_appDetailsTextPaint.setTextSize(nTextSize);

		// set up the font that will be used for price; smaller when the custom font is loaded
		if (null != m_normalTypeface)
		{
			nTextSize = (int)(nScaledHeight * 0.180);
		}
		else
		{
			nTextSize = (int)(nScaledHeight * 0.200);
		}
		if (nTextSize < 8)
			nTextSize = 8;
		if (nTextSize > 90)
			nTextSize = 90;
		m_appPriceTextPaint.setTextSize(nTextSize);

		/////////////////////////////////////////////////////////////////////////////////////////
		// finally, prepare for the "CALL TO ACTION Button" painting
		if (null != m_iconImage)
		{
			nImageWidth = m_iconImage.getBitmap().getWidth();
			nImageHeight = m_iconImage.getBitmap().getHeight();
		}
		else
		{
			nImageWidth = 1;
			nImageHeight = 1;
		}
		
		// This button geometry repeats the computation in dispatchDraw, and the two must stay in
		// step: half the ad width wide, 40% of the icon height high, clamped to 8..150. For a 432
		// x 192 area the icon is 138 high, so the button box is 216 x 55.
		nScaledHeight = (int)(m_nViewHeight * m_fIconHeightFraction);
		nScaledWidth = nImageWidth * nScaledHeight / nImageHeight;
		
		nMaxWidth = (int)(m_nViewWidth * 0.50);			// button takes half the view width
		nMaxHeight = (int)(nScaledHeight * 0.40);
		
		if (nMaxHeight < 8)
			nMaxHeight = 8;
		if (nMaxHeight > 150)
			nMaxHeight = 150;
		
		strText = AFUtils.getActionButtonText();
		
		// The starting size is the button height, capped at the tagline formula applied to the
		// icon height: min(55, 24) = 24 in the example.
		float fTextSize = nMaxHeight;
		if (fTextSize > (int)(nScaledHeight * 0.160 * 12.0 / 11.0))
		{
			fTextSize = (int)(nScaledHeight * 0.160 * 12.0 / 11.0);
		}
		m_actionButtonTextPaint.setTextSize(fTextSize);
		
		int nTextWidth, nTextHeight;
		
		// Shrinks by 0.5 until the text is under 80% of the button width and 60% of its height
		// (172 and 33 in the example). The loop ends once the size is 8 or less, whether or not
		// the text fits at that size.
		do
		{
			nTextWidth = (int)m_actionButtonTextPaint.measureText(strText.toString());
			nTextHeight = AFUtils.getTextHeight(strText, m_actionButtonTextPaint, nMaxWidth);
			
			if (nTextWidth < (int)(nMaxWidth * 0.80) && nTextHeight < (int)(nMaxHeight * 0.60))
			{
				// The text fits in the button
				break;
			}
			
			// Text is too big : shrink a tiny bit
			fTextSize -= 0.5f;
			m_actionButtonTextPaint.setTextSize(fTextSize);
			
		} while (fTextSize > 8);		// no smaller than the smallest text size
		
		// Scale the ad badge from the display size
		if (nDimForAdBadge > 0 && m_nViewWidth > 0)
		{
			// This makes the badge width about 7.5% of the display dimension: 0.075 * 1024 / 432 =
			// 0.178, so dispatchDraw gives 432 * 0.178 = 76 px. Until this runs, the 0.125 default
			// applies.
			m_fAdBadgeWidthFraction = 0.075f * nDimForAdBadge / m_nViewWidth;
		}
	}
	

	/**
	 * The whole view acts as the button: a press anywhere shows the pushed color, a release
	 * anywhere counts as a click, and cancel only restores the normal state. It returns true for
	 * every event, including moves, so the view keeps receiving the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			setActionButtonState(true);
		}
		if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			setActionButtonState(false);
			
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				performClick();
			}
		}
		return true;
	}
	
	@Override
	public boolean performClick()
	{
		af_Log.d(CLASS_TAG, "sashimi view tapped");
		onActionButtonClicked();
		return super.performClick();
	}

	/**
	 * Posts the state change through the Activity so that the field write and invalidate run on
	 * the UI thread. The constructor's context must therefore be an Activity, or the cast throws
	 * ClassCastException.
	 */
	private void setActionButtonState(final boolean bPushed)
	{
		// Get back on the UI thread and redraw the button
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
	 * Order matters: the Sashimi_ge backdrop is drawn first, then the borders and the ad area fill
	 * cover its edges and lower part, and the icon, button, text, badge and price go on top.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Nothing to draw until the size and the assets are known
		if (!m_bSizeKnown || m_bFinished || null == m_iconImage || null== m_roundMaskImage ||
				null == m_adBadgeImage || m_iconImage.getBitmap().isRecycled())
			return;
		
		int nImageWidth, nImageHeight;
		int nScaledWidth;
		int nScaledHeight;
		
		int nIconX = 0, nIconY = 0;
		
		if (getFlatAdType() == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge)
		{
			// Both drawables are set together in onAssetsReceived, so this holds whenever the icon
			// check above has passed.
			if (null != m_blurredImage && null != m_screenshotImage)
			{
		        nImageWidth = m_screenshotImage.getBitmap().getWidth();
		        nImageHeight = m_screenshotImage.getBitmap().getHeight();
		        
		        if (m_bAdIsLandscape)
		        {
		            // Expand it and draw background image
		            nScaledWidth = m_nTotalViewWidth;
		            // Cover scaling: fit the total width, and if that leaves the height short, fit
		            // the height instead, then grow by 10%. An 800 x 480 screenshot in a 720 x 600
		            // view gives 720 x 432, then 1000 x 600, then 1100 x 660.
		            nScaledHeight = nImageHeight * nScaledWidth / nImageWidth;
		            
		            if (nScaledHeight < m_nTotalViewHeight)
		            {
		                nScaledHeight = m_nTotalViewHeight;
		                nScaledWidth = nImageWidth * nScaledHeight / nImageHeight;
		            }
		            
		            nScaledWidth += nScaledWidth / 10;
		            nScaledHeight += nScaledHeight / 10;
		            
		            nIconX = m_nTotalViewWidth / 2;
		            // Centered horizontally and on the middle of the strip above the ad area; when
		            // that area is bottom-anchored this is m_nViewY / 2.
		            nIconY = (m_nTotalViewHeight - m_nViewHeight) / 2;
		            m_blurredImage.setBounds(nIconX - nScaledWidth / 2, nIconY - nScaledHeight / 2, nIconX + (nScaledWidth / 2), nIconY + (nScaledHeight / 2));
		            m_blurredImage.draw(canvas);
		            
		            // Darken / blur it
		            canvas.drawRect(new RectF(-1, -1, m_nTotalViewWidth + 1, m_nTotalViewHeight + 1), m_blurOverlayPaint);
		            
		            // Draw the device frame, rotated to landscape
		            nImageWidth = m_deviceImage.getBitmap().getWidth();
		            nImageHeight = m_deviceImage.getBitmap().getHeight();
		            // The frame is drawn turned a quarter, so its height is sized from 90% of the
		            // view width, and its width, which ends up vertical, is capped at 70% of the
		            // strip height.
		            nScaledHeight = (int)(m_nTotalViewWidth * 0.9);
		            nScaledWidth = nImageWidth * nScaledHeight / nImageHeight;
		            
		            if (nScaledWidth > (int)((m_nTotalViewHeight - m_nViewHeight) * 0.7))
		            {
		                nScaledWidth = (int)((m_nTotalViewHeight - m_nViewHeight) * 0.7);
		                nScaledHeight = nImageHeight * nScaledWidth / nImageWidth;
		            }
		            
		            Rect rcDevice = new Rect(nIconX - nScaledWidth / 2, nIconY - nScaledHeight / 2, nIconX + (nScaledWidth / 2), nIconY + (nScaledHeight / 2));
		            
		            float cx = rcDevice.centerX();
		            float cy = rcDevice.centerY();
		            // The outer save holds the rotation about the frame's center. The frame
		            // rectangle is rewritten relative to that center, so drawing at
		            // rcDeviceTranslated puts it back in place.
		            canvas.save();
		            canvas.translate(cx, cy);
		            canvas.rotate(90);
		            Rect rcDeviceTranslated = new Rect((int)(rcDevice.left - cx), (int)(rcDevice.top - cy), (int)(rcDevice.right - cx), (int)(rcDevice.bottom - cy));
		            
		            Matrix mat = new Matrix();
		            float[] dst = new float[]{26,959,  26,92,  516,92,  516,959};   // screen corners in the device image
		            
		            int nDeviceDstWidth = rcDevice.width();
		            int nDeviceDstHeight = rcDevice.height();
		            
		            float[] src = new float[]{0,0,  m_screenshotImage.getBitmap().getWidth(),0,  m_screenshotImage.getBitmap().getWidth(),m_screenshotImage.getBitmap().getHeight(),  0,m_screenshotImage.getBitmap().getHeight()};
		            // nImageWidth and nImageHeight now hold the device bitmap size, so each dst
		            // point is rescaled from device bitmap pixels to the drawn frame and offset to
		            // its corner. setPolyToPoly then maps the screenshot's corners, clockwise from
		            // top-left, onto these four points in order.
		            for (int di = 0; di < 8; di += 2) {
		                dst[di] = rcDeviceTranslated.left + (int)(dst[di] * nDeviceDstWidth / nImageWidth);
		                dst[di + 1] = rcDeviceTranslated.top + (int)(dst[di+1] * nDeviceDstHeight / nImageHeight);
		            }
		            mat.setPolyToPoly(src, 0, dst, 0, 4);
		            
		            canvas.drawBitmap(m_deviceImage.getBitmap(), null, rcDeviceTranslated, null);
		            
		            // The inner save limits the mapping matrix to the screenshot, which is drawn
		            // at its own pixel size; both restores are needed to leave the canvas
		            // untransformed.
		            canvas.save();
		            canvas.concat(mat);
		            canvas.drawBitmap(m_screenshotImage.getBitmap(), null, new RectF(0, 0, m_screenshotImage.getBitmap().getWidth(), m_screenshotImage.getBitmap().getHeight()), null);
		            canvas.restore();
		            
		            canvas.restore();
		        }
		        else
		        {
		            // Expand it and draw background image
		            nScaledHeight = m_nTotalViewHeight;     
		            // Same cover scaling as the landscape case, but fitting the height first, with
		            // the backdrop centered on the whole view.
		            nScaledWidth = nImageWidth * nScaledHeight / nImageHeight;
		            
		            if (nScaledWidth < m_nTotalViewWidth)
		            {
		                nScaledWidth = m_nTotalViewWidth;
		                nScaledHeight = nImageHeight * nScaledWidth / nImageWidth;
		            }
		            
		            nScaledWidth += nScaledWidth / 10;
		            nScaledHeight += nScaledHeight / 10;
		            
		            nIconX = m_nTotalViewWidth / 2;
		            nIconY = m_nTotalViewHeight / 2;
		            m_blurredImage.setBounds(nIconX - nScaledWidth / 2, nIconY - nScaledHeight / 2, nIconX + (nScaledWidth / 2), nIconY + (nScaledHeight / 2));
		            m_blurredImage.draw(canvas);
		            
		            // Darken / blur it
		            canvas.drawRect(new RectF(-1, -1, m_nTotalViewWidth + 1, m_nTotalViewHeight + 1), m_blurOverlayPaint);
		            
		            // Draw the device frame around the screenshot
		            nImageWidth = m_screenshotImage.getBitmap().getWidth();
		            nImageHeight = m_screenshotImage.getBitmap().getHeight();
		            // The screenshot is 40% of the ad area width and centered across the full
		            // view. It is centered vertically in the strip above the ad area if it fits
		            // there, otherwise it is placed at the top.
		            nScaledWidth = (int)(m_nViewWidth * 0.40); 
		            nScaledHeight = nImageHeight * nScaledWidth / nImageWidth;
		            nIconX = (m_nTotalViewWidth - nScaledWidth) / 2;
		            if (nScaledHeight < m_nViewY)
		            {
		                nIconY = (m_nViewY - nScaledHeight) / 2;
		            }
		            else
		            {
		                nIconY = 0;
		            }
		            // The frame bounds reach past the screenshot by fixed pixel offsets of the
		            // device bitmap, each scaled by the drawn size over the bitmap size, so the
		            // frame keeps surrounding the screenshot at any scale.
		            m_deviceImage.setBounds(nIconX - nScaledWidth * 28 / m_deviceImage.getBitmap().getWidth(), nIconY - nScaledHeight * 93 / m_deviceImage.getBitmap().getHeight(),
		                                 nIconX + nScaledWidth + (m_deviceImage.getBitmap().getWidth() - 512) * nScaledWidth / m_deviceImage.getBitmap().getWidth(),
		                                 nIconY + nScaledHeight + (m_deviceImage.getBitmap().getHeight() - 954) * nScaledHeight / m_deviceImage.getBitmap().getHeight());
		            m_deviceImage.draw(canvas);
		            
		            // Draw the image inside the device
		            m_screenshotImage.setBounds(nIconX, nIconY, nIconX + nScaledWidth, nIconY + nScaledHeight);
		            m_screenshotImage.draw(canvas);
		        }
			}
		}
		
		// Frame the blurred region with borders in the background color
		if (getFlatAdType() == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge)
		{
			// 3 px strips in the background color outline the strip that runs from the top of the
			// view down to m_nViewY.
			int nWidth  = m_nTotalViewWidth;
			int nHeight = 3;			// border thickness
			
			canvas.drawRect(new RectF(0, 0, nWidth, nHeight), m_backgroundPaint);
			
			// Left
			nWidth  = 3;
			nHeight = m_nViewY;
			canvas.drawRect(new RectF(0, 0, nWidth, nHeight), m_backgroundPaint);
			
			// Right
			nWidth = m_nTotalViewWidth - 3;
			nHeight = m_nViewY;
			canvas.drawRect(new RectF(nWidth, 0, m_nTotalViewWidth, nHeight), m_backgroundPaint);
			
			// Bottom
			nWidth  = m_nTotalViewWidth;
			nHeight = m_nViewY;
			canvas.drawRect(new RectF(0, nHeight - 3, nWidth, nHeight), m_backgroundPaint);
		}
		// Fill the ad area with the background color
		if (getFlatAdType() == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge)
		{
			// For Sashimi_ge only the area from m_nViewY down is filled, leaving the backdrop
			// visible above it; other types get the whole view filled.
			canvas.drawRect(new RectF(0, m_nViewY, m_nTotalViewWidth, 0 + m_nTotalViewHeight), m_backgroundPaint);
		}
		else
		{
			canvas.drawRect(new RectF(0, 0, m_nTotalViewWidth, 0 + m_nTotalViewHeight), m_backgroundPaint);
		}
		
		// Icon bounds
		nImageWidth = m_iconImage.getBitmap().getWidth();
		nImageHeight = m_iconImage.getBitmap().getHeight();
		nScaledHeight = (int)(m_nViewHeight * m_fIconHeightFraction);
		nScaledWidth = nImageWidth * nScaledHeight / nImageHeight;
		
		nIconX = (int)(m_nTotalViewWidth * 0.035);									// set the icon at this x coord, from the left of the view
		nIconY = m_nViewY + (int)(0.5 * m_nViewHeight - nScaledHeight / 2);		// vertically centered in the ad area
		int nMargin = nScaledWidth / 200;
		
		// Draw the Icon image
		m_iconImage.setBounds(nIconX, nIconY, nIconX + nScaledWidth, nIconY + nScaledHeight);
		m_iconImage.draw(canvas);
		
		/////////////////////////////////////////////////////////////////////////////////////////
		// finally, prepare for the "CALL TO ACTION Button" painting
		nImageWidth = m_iconImage.getBitmap().getWidth();
		nImageHeight = m_iconImage.getBitmap().getHeight();
		nScaledHeight = (int)(m_nViewHeight * m_fIconHeightFraction);
		nScaledWidth = nImageWidth * nScaledHeight / nImageHeight;
		
		// The button size must match onSizeChanged, where the text was fitted to it. Here the
		// height is also cut to the text height / 0.6, so a 28 px text block gives a 46 px button.
		int nMaxWidth = (int)(m_nViewWidth * 0.50);
		int nMaxHeight = (int)(nScaledHeight * 0.40);
		
		if (nMaxHeight < 8)
			nMaxHeight = 8;
		if (nMaxHeight > 150)
			nMaxHeight = 150;
		
		int nMaxTextHeight  = AFUtils.getTextHeight(AFUtils.getActionButtonText(), m_actionButtonTextPaint, nMaxWidth);
		if (nMaxHeight > (int)(nMaxTextHeight / 0.60))
		{
			nMaxHeight = (int)(nMaxTextHeight / 0.60);
		}
		
		// Ad badge bounds
		nImageWidth = m_adBadgeImage.getBitmap().getWidth();
		nImageHeight = m_adBadgeImage.getBitmap().getHeight();
		// The badge sits at the top right of the whole view, 1% of the width from the right edge
		// and 2% of the height down, with its height taken from the bitmap's aspect ratio.
		int nBadgeWidth = (int)(m_nViewWidth * m_fAdBadgeWidthFraction);
		int nBadgeHeight = nImageHeight * nBadgeWidth / nImageWidth;
		int nAdX = m_nTotalViewWidth - (int)(m_nTotalViewWidth * 0.01) - (nBadgeWidth);
		int nAdY = (int)(m_nTotalViewHeight * 0.02);
		
		// The button shares its left edge with the text column and its bottom edge with the icon's
		// bottom.
		int nButtonX = (int)(nIconX + nScaledWidth + m_nTotalViewWidth * 0.025);			// set the ACTION button at x, from the left side
		int nButtonY = nIconY + nScaledHeight - nMaxHeight + 0;			// set the ACTION button at y, from the top side
		
		if (m_bActionButtonPushed)
		{
			canvas.drawRoundRect(new RectF(nButtonX, nButtonY, nButtonX + nMaxWidth, nButtonY + nMaxHeight), 
													(int)(nMaxWidth * 0.04), (int)(nMaxWidth * 0.04), m_actionButtonPushedPaint);
		}
		else
		{
			canvas.drawRoundRect(new RectF(nButtonX, nButtonY, nButtonX + nMaxWidth, nButtonY + nMaxHeight), 
													(int)(nMaxWidth * 0.04), (int)(nMaxWidth * 0.04), m_actionButtonNormalPaint);
		}
		
		// StaticLayout wraps and centers the label across the button width; translating by half
		// the spare height centers it vertically.
		StaticLayout slCTA = new StaticLayout(AFUtils.getActionButtonText(), m_actionButtonTextPaint, nMaxWidth, Layout.Alignment.ALIGN_CENTER, 1, 1, false);
		canvas.save();
		canvas.translate(nButtonX, (nMaxHeight - slCTA.getHeight()) / 2 + nButtonY);
		slCTA.draw(canvas);
		canvas.restore();
		
		Paint.FontMetrics fmTitle = m_appNameTextPaint.getFontMetrics();
		
		// This Y coordinate is the top of the text; the text size is added for the baseline
		int nContentX = (int)(nIconX + nScaledWidth + m_nTotalViewWidth * 0.025);
		int nContentY = nIconY - 0;
		// Subtracting the font's bottom metric raises the baseline so that descenders stay within
		// the text-size box below the icon top.
		canvas.drawText(getTitleText().toString(), nContentX, nContentY + m_appNameTextPaint.getTextSize() - fmTitle.bottom, m_appNameTextPaint);
		
		int nWidth;
		
		String strText = null;
		StaticLayout slDescription = null;
		String strTempDescription = null;
		
		// With a price banner, the text column stops at the badge's left edge to stay clear of the
		// right side; otherwise it runs to 97.5% of the view width.
		if (canDrawPrice())
		{
			nWidth = nAdX - nContentX;
		}
		else
		{
			nWidth = (int)(m_nTotalViewWidth - m_nTotalViewWidth * 0.025 - nContentX);
		}
		
		// Shorten the tagline word by word until it fits on one line
		strText = getTaglineText().toString();
		// Each pass lays out the text. If it has more than one line, the pass keeps the text up to
		// the end of the second line, drops the last word, appends an ellipsis and lays it out
		// again. It stops at a single line, or when the kept text has no space left, which leaves
		// that multi-line layout as it is.
		while(true)
		{
			slDescription = new StaticLayout(strText, m_appDetailsTextPaint, nWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
			if (slDescription.getLineCount() > 1)
			{
				strTempDescription  = strText.substring(0, slDescription.getLineEnd(1)).trim();
				int nIndex = strTempDescription.lastIndexOf(' ');
				if (nIndex == -1)
					break;
				
				strText = strTempDescription.substring(0, nIndex) + "...";
				if (slDescription.getLineCount() > 1)
					continue;
			}
			break;
		}
		
		StaticLayout slCategory = new StaticLayout(getCategoryText().toString(), m_appCategoryTextPaint, nWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
		
		// Spread category and description evenly between title and button
		float fNameHeight = m_appNameTextPaint.getTextSize();
		float fCategoryHeight = slCategory.getHeight();
		float fDescriptionHeight = slDescription.getHeight();
		
		// The height between the title and the button top, minus the category and tagline heights,
		// is split into three equal gaps. Example: 100 px free minus 30 and 30 leaves 40, so each
		// gap is 13.3. The tagline is placed after the details text size rather than after the
		// category layout height.
		float fSpaceBetweenLines = (nButtonY - (nContentY + fNameHeight) - fCategoryHeight - fDescriptionHeight) / 3;
		
		int nCategoryX = nContentX;
		int nCategoryY = (int)(nContentY + fNameHeight + fSpaceBetweenLines);
		
		canvas.save();
		
		canvas.translate(nCategoryX, nCategoryY);
		
		slCategory.draw(canvas);
		
		canvas.restore();
		
		int nDescriptionX = nContentX;
		int nDescriptionY = (int)(nCategoryY + m_appDetailsTextPaint.getTextSize() + fSpaceBetweenLines);
		
		canvas.save();
		// For the Description, moved down by the details text size
		
		canvas.translate(nDescriptionX, nDescriptionY);
		
		slDescription.draw(canvas);
		
		canvas.restore();
		
		// The ad badge
		m_adBadgeImage.setBounds(nAdX, nAdY, nAdX + nBadgeWidth, nAdY + nBadgeHeight);
		m_adBadgeImage.draw(canvas);
		
		// The banner pivots near the lower right: 96.5% across the view and 85% down the ad area
		// (or down the whole view for other types).
		float cx = (int)(m_nTotalViewWidth * 0.965);
		float cy; 
		if (getFlatAdType() == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge)
		{
			cy = (int)(m_nViewY + m_nViewHeight * 0.85);
		}
		else
		{
			cy = (int)(m_nTotalViewHeight * 0.85);
		}
		
		Paint.FontMetrics fmPrice = m_appPriceTextPaint.getFontMetrics();
		float fontHeight = fmPrice.bottom - fmPrice.top;
		int nBannerWidth = (int)(m_nViewWidth * 0.5);
		// The banner height is 4.1% of the ad area plus the price font's full line height; its
		// width is half the ad area.
		int nBannerHeight = (int)((int)(m_nViewHeight * 0.041) + fontHeight);
		
		if (canDrawPrice())
		{
			// Diagonal price banner
			canvas.save();
			canvas.translate(cx, cy);
			// After rotating by -45 degrees, the rectangle spans half its width on each side of
			// the pivot and ends on it, so it crosses the corner diagonally. The paint is
			// center-aligned, and the baseline offset -(descent + ascent) / 2 minus half the
			// banner height puts the middle of the glyphs on the rectangle's center line.
			canvas.rotate(-45, 0, 0);
			
			canvas.drawRect(new RectF(-nBannerWidth / 2, -nBannerHeight, nBannerWidth / 2, 0), m_appPriceBackgroundPaint);
			
			canvas.drawText(getPriceText().toString(), 0, -(m_appPriceTextPaint.descent() + m_appPriceTextPaint.ascent()) / 2.0f - nBannerHeight / 2, m_appPriceTextPaint);
			
			canvas.restore();
		}
	}
	
	private static final String CLASS_TAG = "AFAdSDK.AFSashimiView";

	/**
	 * Icon and button heights derive from 72% of the ad area height; text sizes derive from 75%.
	 */
	private final float m_fIconHeightFraction = 0.72f;
	private final float m_fTextHeightFraction = 0.75f;
	/**
	 * Badge width as a fraction of the ad area width; onSizeChanged replaces this default using
	 * the display size.
	 */
	private float m_fAdBadgeWidthFraction = 0.125f;
	
	private Context m_context;
	
	private AFAdSDKSashimiStyleMode m_styleMode;
	
	private BitmapDrawable m_iconImage;
	private BitmapDrawable m_roundMaskImage;
	private BitmapDrawable m_screenshotImage;
	/**
	 * Either a blurred copy of the screenshot or, for a radius of zero or less, the same drawable
	 * as m_screenshotImage.
	 */
	private BitmapDrawable m_blurredImage;
	private BitmapDrawable m_deviceImage;
	private boolean m_bAdIsLandscape;
	private float m_fBlurRadius;
	private BitmapDrawable m_adBadgeImage;
	
	private Paint m_backgroundPaint;
	private Paint m_appPriceBackgroundPaint;
	private Paint m_actionButtonNormalPaint;
	private Paint m_actionButtonPushedPaint;
	private TextPaint m_appNameTextPaint;
	private TextPaint m_appCategoryTextPaint;
	private TextPaint m_appDetailsTextPaint;
	private TextPaint m_appPriceTextPaint;
	private Paint m_appIconBorderPaint;
	private Paint m_blurOverlayPaint;
	private TextPaint m_actionButtonTextPaint;

	private Typeface m_normalTypeface;
	private Typeface m_boldTypeface;
	private Typeface m_blackTypeface;
	
	/**
	 * Offset and size of the ad area inside the view, set by onSizeChanged and never larger than
	 * the display-based maximum; the m_nTotalView fields hold the whole view.
	 */
	private int m_nViewX;
	private int m_nViewY;
	private boolean m_bSizeKnown;
	private int m_nViewWidth;
	private int m_nViewHeight;
	private int m_nTotalViewWidth;
	private int m_nTotalViewHeight;
	/**
	 * Written on the UI thread by setActionButtonState and read by dispatchDraw to choose the
	 * button paint.
	 */
	private boolean m_bActionButtonPushed;
	/**
	 * Set by finish; dispatchDraw checks it first and draws nothing once it is true.
	 */
	private boolean m_bFinished;
}
