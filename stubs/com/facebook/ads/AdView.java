/* Stand-in for Facebook Audience Network (com.facebook.ads): only what MNGFacebookAdapter and MNGNativeObject call; loads go through standin.AdStandIn. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import standin.AdStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads through AdStandIn instead of a network. A failure always reports AdError.NO_FILL, and
 * destroy() does nothing here.
 */
public class AdView extends View implements Ad {

	private final String placementId;
	private final AdSize adSize;
	private AdListener adListener;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.placementId = placementId;
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		Map<String, Object> load = new LinkedHashMap<String, Object>();
		load.put("placementId", placementId);
		load.put("size", adSize);
		final Ad ad = this;
		AdStandIn.load(AdStandIn.FACEBOOK, load, new Runnable() {
			public void run() {
				adListener.onAdLoaded(ad);
			}
		}, new Runnable() {
			public void run() {
				adListener.onError(ad, AdError.NO_FILL);
			}
		});
	}

	public void destroy() {
	}
}
