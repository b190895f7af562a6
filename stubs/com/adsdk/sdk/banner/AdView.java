/* Stand-in for the adsdk SDK of MNG perf (com.adsdk.sdk): only what MNGMngPerfAdapter calls; loads go through standin.AdStandIn, nothing goes to the network. */
package com.adsdk.sdk.banner;

import android.content.Context;
import android.view.View;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;

import standin.AdStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the request settings in a map and hands a copy to AdStandIn on each loadNextAd, so nothing
 * is fetched from a network.
 */
public class AdView extends View {

	private final Map<String, Object> request = new LinkedHashMap<String, Object>();
	private AdListener listener;

	public AdView(Context context, String requestUrl, String publisherId, boolean includeLocation,
			boolean animation, boolean refresh) {
		super(context);
		request.put("url", requestUrl);
		request.put("publisherId", publisherId);
	}

	public void setAdListener(AdListener listener) {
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

	public void loadNextAd() {
		AdStandIn.load(AdStandIn.ADSDK, new LinkedHashMap<String, Object>(request), new Runnable() {
			public void run() {
				listener.adLoadSucceeded(new Ad() {
				});
			}
		}, new Runnable() {
			public void run() {
				listener.noAdFound();
			}
		});
	}

	public void release() {
	}
}
