package com.soltebex.listener;

public interface MNGInterstitialListener {

	/**
	 * Called when an interstitial is loaded and ready to be displayed.
	 */
	public void interstitialDidLoad();

	/**
	 * Called when no server could give an interstitial.
	 * @param exception the reason.
	 */
	public void interstitialDidFail(Exception exception);

	/**
	 * Called when the displayed interstitial is closed.
	 */
	public void interstitialDisappear();
}
