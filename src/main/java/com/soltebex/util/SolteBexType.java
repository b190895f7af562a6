package com.soltebex.util;

/**
* A SolteBexType represents different supported formats in MNG SDK.
*/
public enum SolteBexType {
		
	/** Represents a banner format.  */
	SolteBexTypeBanner,
	/** Represents an interstitial format. */
    SolteBexTypeInterstitial,
	/** Represents an native format. */
    SolteBexTypeNative;
   
}
