/* Stand-in for Facebook Audience Network (com.facebook.ads): only what MNGFacebookAdapter and MNGNativeObject call; loads go through standin.AdStandIn. */
package com.facebook.ads;

import android.content.Context;

import standin.AdStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

public class InterstitialAd implements Ad {

	private final String placementId;
	private InterstitialAdListener adListener;
	private boolean adLoaded;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		Map<String, Object> load = new LinkedHashMap<String, Object>();
		load.put("placementId", placementId);
		load.put("interstitial", true);
		final Ad ad = this;
		AdStandIn.load(AdStandIn.FACEBOOK, load, new Runnable() {
			public void run() {
				adLoaded = true;
				adListener.onAdLoaded(ad);
			}
		}, new Runnable() {
			public void run() {
				adListener.onError(ad, AdError.NO_FILL);
			}
		});
	}

	public boolean isAdLoaded() {
		return adLoaded;
	}

	public boolean show() {
		adLoaded = false;
		final Ad ad = this;
		adListener.onInterstitialDisplayed(ad);
		AdStandIn.shown(new Runnable() {
			public void run() {
				adListener.onInterstitialDismissed(ad);
			}
		});
		return true;
	}

	/**
	 * Does nothing in this stub, unlike the Audience Network class, which releases the ad.
	 */
	public void destroy() {
	}
}
