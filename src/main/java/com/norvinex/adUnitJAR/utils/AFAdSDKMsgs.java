/*
 * Fixed title and description texts for the SDK's messages, looked up by constant.
 */
package com.norvinex.adUnitJAR.utils;

/**
 * Title and description texts of the messages the SDK logs and shows.
 * Descriptions holding %s / %d are format strings for String.format.
 */
public enum AFAdSDKMsgs {

	/**
	 * Takes two %s values, a name and then its value: ("ttl", "60") gives "ttl = 60".
	 */
	AFSDKGenericVarValueAsString(				"Variable value",			"%s = %s" ),
	AFSDKMsgInitializingAdUnitLib(				"Initialization",			"Initializing the ad unit library" ),
	AFSDKMsgTryingAdUnitDownload(				"Download",					"Trying to download the ad unit" ),
	AFSDKMsgNumberOfAds(						"Ads",						"Number of ads in the ad unit: %d" ),
	AFSDKMsgJSONParseResultedInNullObject(		"Parse error",				"Parsing the ad unit JSON resulted in a null object" ),
	/**
	 * Ends with ": " so that text such as the exception's can follow directly.
	 */
	AFSDKMsgExceptionDuringDownload(			"Download error",			"Exception during the ad unit download: " ),
	/**
	 * Needs three ints in this order: the retry interval in seconds, the maximum tries, and the
	 * tries left. 30, 5, 2 gives "retrying every 30 seconds (at most 5 tries, 2 left). ".
	 */
	AFSDKMsgDownloadFailed(						"Download failed",			"Ad unit download failed, retrying every %d seconds (at most %d tries, %d left). " ),
	AFSDKMsgMaxDownloadFailedTriesExcceded(		"Download failed",			"Maximum number of failed download tries (%d) exceeded" ),
	AFSDKMsgNoURLReachability(					"URL not reachable",		"The server could not be reached" ),
	AFSDKMsgNoInternetConnection(				"No Internet connection: ",	"Check the network settings of the device" ),
	AFSDKMsgIOExceptionDuringInternetConnect(	"Network error",			"I/O exception while connecting to the Internet" ),
	AFSDKMsgAdRequestRemovedFromQueue(			"Ad request",				"Ad request of type %s removed from the queue" ),
	AFSDKMsgRemoveFromEmptyAdRequestQueue(		"Ad request",				"No pending ad request to remove: the queue is empty" );

	private final String m_strTitle;
	private final String m_strDescription;

	private AFAdSDKMsgs( String strTitle, String strDescription ) {
		m_strTitle = strTitle;
		m_strDescription = strDescription;
	}

	public String getTitle() {
		return m_strTitle;
	}

	public String getDescription() {
		return m_strDescription;
	}
}
