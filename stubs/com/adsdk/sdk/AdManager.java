/* Stand-in for the adsdk SDK of MNG perf (com.adsdk.sdk): only what MNGMngPerfAdapter calls; loads go through standin.AdStandIn, nothing goes to the network. */
package com.adsdk.sdk;

import android.content.Context;

import standin.AdStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdManager {

	private final Map<String, Object> request = new LinkedHashMap<String, Object>();
	private AdListener listener;
	private Ad ad;

	public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation, boolean animation) {
		request.put("url", requestUrl);
		request.put("publisherId", publisherId);
		request.put("interstitial", true);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void setMraid(int mraid) {
		request.put("mraid", mraid);
	}

	public void setGender(String gender) {
		request.put("gender", gender);
	}

	public void setAge(int age) {
		request.put("age", age);
	}

	public void setUserId(String userId) {
		request.put("userId", userId);
	}

	public void setClickType(int clickType) {
		request.put("clickType", clickType);
	}

	public void setInterstitialCloseButton(int closeButton) {
		request.put("closeButton", closeButton);
	}

	public void requestAd() {
		AdStandIn.load(AdStandIn.ADSDK, new LinkedHashMap<String, Object>(request), new Runnable() {
			public void run() {
				ad = new Ad() {
				};
				listener.adLoadSucceeded(ad);
			}
		}, new Runnable() {
			public void run() {
				listener.noAdFound();
			}
		});
	}

	public boolean isAdLoaded() {
		return ad != null;
	}

	public void showAd() {
		final Ad shown = ad;
		ad = null;
		listener.adShown(shown, true);
		AdStandIn.shown(new Runnable() {
			public void run() {
				listener.adClosed(shown, true);
			}
		});
	}

	public void release() {
	}
}
