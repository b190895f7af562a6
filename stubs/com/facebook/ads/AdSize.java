/* Stand-in for Facebook Audience Network (com.facebook.ads): only what MNGFacebookAdapter and MNGNativeObject call; loads go through standin.AdStandIn. */
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50,
	BANNER_HEIGHT_90,
	RECTANGLE_HEIGHT_250
}
