/* Stand-in for Google Play services DFP (com.google.android.gms.ads): only what MNGDFPAdapter calls; loads go through standin.AdStandIn. */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
