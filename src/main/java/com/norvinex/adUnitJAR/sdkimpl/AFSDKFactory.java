/*
 * Lazily creates one DefaultAFAdSDK and returns it on every call; synchronized, so first calls
 * that race still share one instance.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

public class AFSDKFactory {
	
	private static AFAdSDK m_afAdSDK = null;
	
	public static synchronized AFAdSDK getAFAdSDK() {
		if( m_afAdSDK == null ) {
			m_afAdSDK = new DefaultAFAdSDK();
		}
		return m_afAdSDK;
	}
}
