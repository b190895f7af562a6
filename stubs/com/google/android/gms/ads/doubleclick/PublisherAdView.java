/* Stand-in for Google Play services DFP (com.google.android.gms.ads): only what MNGDFPAdapter calls; loads go through standin.AdStandIn. */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import standin.AdStandIn;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PublisherAdView extends View {

	private AdSize[] adSizes;
	private String adUnitId;
	private AdListener adListener;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
		this.adSizes = adSizes;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * There is no check that sizes and unit ID are set, unlike the SDK, which throws
	 * IllegalStateException then.
	 */
	public void loadAd(PublisherAdRequest request) {
		Map<String, Object> load = new LinkedHashMap<String, Object>(request.targeting);
		load.put("unitId", adUnitId);
		load.put("sizes", Arrays.toString(adSizes));
		AdStandIn.load(AdStandIn.DFP, load, new Runnable() {
			public void run() {
				adListener.onAdLoaded();
			}
		}, new Runnable() {
			public void run() {
				adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}
}
