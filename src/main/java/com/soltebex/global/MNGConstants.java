package com.soltebex.global;

/**
 * SDK-wide settings. DEBUG_MODE is the only mutable value, and MNGDebugLog reads it on every call,
 * so changing it takes effect at once.
 */
public class MNGConstants {

	// The base URL of SDK communication with the server.
	public static final String BASE_URL = "http://mobile.mng-ads.com";
	
	// designates whether logs are displayed or not.
    public static boolean DEBUG_MODE = false;
    
    
	// The version of the SolteBex SDK.
	public static final String MNG_SDK_VERSION = "v1.2.4";
	
	// Designates the default timeout.
	public static final int DEFAULT_TIME_OUT = 1000;
	
	// Designates the default width.
	public static final int DEFAULT_WIDTH = 320;
	
	// Designates the default height.
	public static final int DEFAULT_HEIGHT = 50;	
	
	// Designates the default delay timeout.
	public static final int TIMEOUT_DELAY = 750;
	
	// Designates the minimal memory size.
	public static final int MEMORY_MIN_SIZE = 10;
	
	// The key for the expires date format.
	public static final String DATE_FORMAT_KEY = "EEE, dd MMM yyyy HH:mm:ss z";
	
	//Constants used for HTTP response management.
	public static final int STATUS_CODE_OK = 200;
	
	// Variables to specify that variables are not set.
	public static final int VARIABLE_NOT_SET = -1;
	
	//Constants used for default capping management.
	public static final int CAPPING_INIT = 1;
	/**
	 * Returned by MNGCappingManager.getMaxCapping for a placement with no entry.
	 */
	public static final int CAPPING_NOT_SET = -1;
	
	// Constant used for default refresh rate management.
	public static final int REFRESH_RATE_NOT_SET = -1;
	
	// Prefix for android API menifest values.
	public static final String PACK_NAME = "http://schemas.android.com/apk/lib/com.soltebex";
	
	// Start value for collection "For" => first ID of the collection.
	public static final int COLLECTION_START = 0;
	
	// First priority for the choice of server to query
	public static final int PRIORITY_START= 0;
	
	/**
	 * Dispatcher endpoint settings.
	 */
	public static class WebService {
		
		//The base URL of the mng dispatcher.
		public static final String BASE_URL = "https://dispatcher.mng-ads.com/";
		
		public static final String ADVERTISING_ID = "android-id"; 
		
		// Build the dispatcher URL for the given app id (base URL: the soltebex.dispatcher.url setting, if set).
		public static String initUrl(String appId) {
			return System.getProperty("soltebex.dispatcher.url", BASE_URL) + MNGConstants.MNG_SDK_VERSION + "/" + appId;
		}
		
		// Name of the HTTP header holding the expiry date.
		public static final String EXPIRES_KEY = "Expires";
	}
}
