/*
 * Callbacks from the SDK to the host app: setup and ad loading, each step of a modal ad's display
 * and dismissal, in-stream availability, and leaving the app.
 */
package com.norvinex.adUnitJAR.sdk;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;

public interface AFAdSDKEventsDelegate {
	
	public void onEngageSDKInitialized();
	public void onAdUnitInitialized();
	public void onAdsLoaded();
	
	public void onModalAdAvailable();
	public void onModalAdPreDisplay();
	public void onModalAdDisplayed();
	public void onModalAdFailedToDisplay( AFAdSDKError error );
	public void onModalAdPreDismiss();
	public void onModalAdDismissed();
	
	public void onInStreamAdAvailable();
	
	public void onLeaveApplication();
}
