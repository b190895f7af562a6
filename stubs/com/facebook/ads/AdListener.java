/* Stand-in for Facebook Audience Network (com.facebook.ads): only what MNGFacebookAdapter and MNGNativeObject call; loads go through standin.AdStandIn. */
package com.facebook.ads;

public interface AdListener {

	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
