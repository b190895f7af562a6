/*
 * Internal callbacks for tracking typed events with string parameters, and for a modal ad's end.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.util.Map;

public interface AFAdSDKPrivateAdDisplayEvents {
	
	public void trackEvent( int nEventType, Map<String, String> parameters );
	public void onModalAdFinished( long nAppId );
}
