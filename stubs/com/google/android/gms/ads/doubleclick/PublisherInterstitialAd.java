/* Stand-in for Google Play services DFP (com.google.android.gms.ads): only what MNGDFPAdapter calls; loads go through standin.AdStandIn. */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import standin.AdStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

public class PublisherInterstitialAd {

	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public PublisherInterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request) {
		Map<String, Object> load = new LinkedHashMap<String, Object>(request.targeting);
		load.put("unitId", adUnitId);
		load.put("interstitial", true);
		AdStandIn.load(AdStandIn.DFP, load, new Runnable() {
			public void run() {
				loaded = true;
				adListener.onAdLoaded();
			}
		}, new Runnable() {
			public void run() {
				adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * This shows even when nothing is loaded and calls only onAdClosed, unlike the SDK, which
	 * skips an unloaded ad and calls onAdOpened first.
	 */
	public void show() {
		loaded = false;
		AdStandIn.shown(new Runnable() {
			public void run() {
				adListener.onAdClosed();
			}
		});
	}
}
