/*
 * Ad unit download callbacks. AFNetwork.DownloadAdsAsyncTask calls one of success, failure or
 * exception and then onDownloadTaskEnd, or only onDownloadCancelled.
 */
package com.norvinex.adUnitJAR.sdkimpl;

public interface AFAdSDKDownloadEvents {
	
	public void onDownloadSuccess( String jSonStr );
	public void onDownloadFailure( int httpErrorCode );
	public void onDownloadException( Exception someDownloadRelatedException );
	public void onDownloadCancelled();
	public void onDownloadTaskEnd( int httpRetCode );
}
