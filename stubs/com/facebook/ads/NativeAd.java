/* Stand-in for Facebook Audience Network (com.facebook.ads): only what MNGFacebookAdapter and MNGNativeObject call; loads go through standin.AdStandIn. */
package com.facebook.ads;

import android.content.Context;

import standin.AdStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

public class NativeAd implements Ad {

	private final String placementId;
	private AdListener adListener;
	private String adTitle;
	private String adBody;

	public NativeAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		Map<String, Object> load = new LinkedHashMap<String, Object>();
		load.put("placementId", placementId);
		load.put("native", true);
		final Ad ad = this;
		AdStandIn.load(AdStandIn.FACEBOOK, load, new Runnable() {
			public void run() {
				adTitle = "Stand-in native ad";
				adBody = "Native ad of placement " + placementId;
				adListener.onAdLoaded(ad);
			}
		}, new Runnable() {
			public void run() {
				adListener.onError(ad, AdError.NO_FILL);
			}
		});
	}

	public String getAdTitle() {
		return adTitle;
	}

	public String getAdBody() {
		return adBody;
	}

	/**
	 * Both do nothing in this stub, whereas the SDK's unregisterView detaches the ad from its view
	 * and destroy releases the ad.
	 */
	public void unregisterView() {
	}

	public void destroy() {
	}
}
