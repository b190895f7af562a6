/* Stand-in for Facebook Audience Network (com.facebook.ads): only what MNGFacebookAdapter and MNGNativeObject call; loads go through standin.AdStandIn. */
package com.facebook.ads;

public class AdError {

	public static final AdError NO_FILL = new AdError("No fill");

	private final String errorMessage;

	public AdError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
