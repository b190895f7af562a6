package com.soltebex;

import com.facebook.ads.NativeAd;

/**
 * A loaded native ad, whose texts the application lays out itself.
 */
public class MNGNativeObject {

	private NativeAd mNativeAd;

	public MNGNativeObject(NativeAd nativeAd) {
		mNativeAd = nativeAd;
	}

	public String getTitle() {
		return mNativeAd.getAdTitle();
	}

	public String getBody() {
		return mNativeAd.getAdBody();
	}
}
