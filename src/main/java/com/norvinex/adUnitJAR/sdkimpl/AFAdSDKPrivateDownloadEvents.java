/*
 * Internal callbacks from AFNetwork: the library init result and each connectivity broadcast.
 */
package com.norvinex.adUnitJAR.sdkimpl;

public interface AFAdSDKPrivateDownloadEvents {
	
	public void onLibInitTaskSuccess();
	public void onLibInitTaskFailure( Exception ex );
	public void onNetworkConnectivityChange( boolean bConnected );
}
