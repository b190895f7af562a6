package com.norvinex.adUnitJAR.sdkimpl;

/**
 * Java side of the JNI bridge: the native library is the host's own, loaded by the host
 * before it calls DefaultAFAdSDK.extEnableJNIFeatures().
 */
public class afadunitnative {
	
	public static native void onSdkEvent( int nSdkEvent );
}
