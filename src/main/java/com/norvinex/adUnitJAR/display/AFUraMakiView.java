package com.norvinex.adUnitJAR.display;

import android.content.Context;
import android.graphics.Bitmap;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAdDisplayEvents;

/**
 * This class is an Android View that displays the UraMaki modal advertisement
 * (format modal_um): the Sushi modal, tracked and sent to the store as UraMaki.
 *
 */
public class AFUraMakiView extends AFSushiView
{
	public AFUraMakiView(Context context, Ad ad, Bitmap adIconBitmap, Bitmap adScreenshotBitmap,
			AFAdSDKPrivateAdDisplayEvents adDisplayEvents)
	{
		super(context, ad, adIconBitmap, adScreenshotBitmap, adDisplayEvents);
	}
	
	/**
	 * This is the only difference from the Sushi view: events and the store link see UraMaki,
	 * which is event format 9 instead of 8.
	 */
	@Override
	Ad.AFFlatAdType getFlatAdType()
	{
		return Ad.AFFlatAdType.AFFlatAdTypeUraMaki;
	}
}
