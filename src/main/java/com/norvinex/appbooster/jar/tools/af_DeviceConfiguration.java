package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norvinex.appbooster.jar.af_Config;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor throws so no instance can be made, even by
 * reflection.
 */
public final class af_DeviceConfiguration {

	/**
	 * Log TAG
	 */
	private static final String TAG = "af_DeviceConfiguration ";
	
	//keys names for devices characteristics
	private static final String WS_DEVICE_ID_JSONROOT = "deviceid";
	public static final String WS_HOST_APP_APPBOOSTER_SDK_VERSION = "sdkv";
	
	/**  CONFIG */
	private static final String WS_DEVICE_OS = "deviceos";
	private static final String WS_DEVICE_LOCALE = "locale";
	public static final String WS_HOST_APP_VERSION_OLD = "appversion"; //< replaced by appv
	private static final String WS_SDK_VERSION_OLD = "sdkVersion";
	
	/**  CONFIG (newer libraries) */
	public static final String WS_HOST_APP_VERSION = "appv";
	private static final String WS_DEVICE_TYPE_OLD = "devicetype"; 
	private static final String WS_DEVICE_TYPE = "type";
	private static final String WS_DEVICE_MODEL = "model";
	private static final String WS_DEVICE_BRAND = "brand";
	private static final String WS_DEVICE_API_LEVEL = "api_level";
	private static final String WS_DEVICE_ISADVERTISERID = "is_ad_id";
	private static final String WS_DEVICE_TIMEZONE = "tz";
	
	//network info
	private static final String WS_NETWORK_SUBTYPE = "netSubtype";
	private static final String WS_NETWORK_TYPE = "netType";
	private static final String WS_NETWORK_PROVIDER = "netProvider";
	private static final String WS_NETWORK_ISROAMING = "netIsRoam";

	//new json root object names for server communications
	public static final String WS_HOST_APP_APPBOOSTER_SDK_VERSION_JSONROOT = "sdkversion";
	public static final String WS_DEVICE_CONFIG_ANDOROID_JSONROOT = "config_android";
	private static final String WS_DEVICE_SDK_TOKEN_JSONROOT = "sdktoken";


	private static final String PREFS_KEY_CONFIG = "config";
	
	private static boolean sCheckedForChangesFlag = false;
	private static String sChangedConfig = null;
	
	private af_DeviceConfiguration()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Compare configuration. This uses the previously cached config by default.
	 * @param pContext the context to use.
	 * @return a serialized version of what's changed since then.
	 */
	public static String getDeviceConfigIfChanged(Context pContext)
	{
		String config;
		
		// The check runs once per process. saveConfig clears sChangedConfig but leaves the flag
		// set, so later calls return null without re-reading the device.
		if(!sCheckedForChangesFlag) {
			//we don't already know this configuration
			config = getCurrentConfig(pContext);
	
			//if no current config, get the last known one
			if(config==null) {
				// With the stored config as fallback, the comparison below compares it with itself
				// and reports no change.
				config = getLastKnownConfig(pContext);
			}
			
			//check if it changed
			if(hasConfigChanged(pContext, config)) {
				sChangedConfig = config;
			}
			else {
				sChangedConfig = null;
			}
			
			//set the flag only if it's needed
			sCheckedForChangesFlag = true;
		}
		
		return sChangedConfig;
	}
	
	
	
	/**
	 * Returns null when pContext is null or nothing has been saved under "config".
	 */
	public static String getLastKnownConfig(Context pContext)
	{
		String strToReturn = null;
		
		if(pContext!=null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
			strToReturn = sharedPrefs.getString(PREFS_KEY_CONFIG, null);
		}
		
		return strToReturn;
	}

	
	/**
	 * Create a JSon object that contains the device's details, the device id and the SDK token.
	 * @param pContext the context to use.
	 * @param pDeviceToken the device id.
	 * @param pSdkToken the SDK token.
	 * @return the JSon object as a string.
	 */
	public static String createDevicePayloadJSon(Context pContext, String pDeviceToken, String pSdkToken)
	{
		// Resulting shape: {"deviceid", "sdktoken", "sdkversion", "requests": {"config_android":
		// {...}}}. A JSONException stops filling at that key, and the partial payload is still
		// returned.
		JSONObject payload = new JSONObject();
		JSONObject configAndroid = new JSONObject();
		
		try {
			payload.put(WS_DEVICE_ID_JSONROOT, pDeviceToken);
			payload.put(WS_DEVICE_SDK_TOKEN_JSONROOT, pSdkToken);
			payload.put(WS_HOST_APP_APPBOOSTER_SDK_VERSION_JSONROOT, af_utils.getAppBoosterJARVersionAsStr());
			configAndroid.put(WS_DEVICE_CONFIG_ANDOROID_JSONROOT, getCurrentConfigAsJSonObject(pContext));
			payload.put("requests", configAndroid);		
		}
		catch (JSONException e) {
			af_Log.e(TAG, e.getMessage());
		}
		
		return payload.toString();
	}
	
	/**
	 * Get a JSon object with the device configuration.
	 * @param pContext the context to use.
	 * @return the JSon object.
	 */
	private static JSONObject getCurrentConfigAsJSonObject(Context pContext) {
		JSONObject infoJSON = new JSONObject();
		
		int libVersion = af_utils.getAppBoosterJARVersionAsInt();
		
		try { 
			
			try {
				// os and locale are set for every library version. Putting the same key again
				// below replaces the value.
				infoJSON.put(WS_DEVICE_OS, URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
			} catch (UnsupportedEncodingException e) { }
			
			infoJSON.put(WS_DEVICE_LOCALE, Locale.getDefault().getLanguage().toLowerCase(Locale.US));
			
			// Below 104 the legacy keys devicetype and sdkVersion are sent; from 104 on, the short
			// keys plus network details.
			if (libVersion < 104) {
				
				// older libraries send the legacy keys
				try {
					infoJSON.put(WS_DEVICE_OS, URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
					infoJSON.put(WS_DEVICE_TYPE_OLD, URLEncoder.encode(Build.MODEL, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.getStackTrace();
				}
				
				infoJSON.put(WS_SDK_VERSION_OLD, af_Config.APPBOOSTER_VERSION);
			}
			else if (libVersion >= 104) {
				
				// The "" prefix turns a null version into the text "null", which keeps the key
				// present, since JSONObject.put with a null value removes the key.
				infoJSON.put(WS_HOST_APP_VERSION, "" + af_utils.getHostAppVersionAsStr(pContext));
				infoJSON.put(WS_HOST_APP_APPBOOSTER_SDK_VERSION, af_Config.APPBOOSTER_VERSION);
				try {
					infoJSON.put(WS_DEVICE_API_LEVEL, URLEncoder.encode(af_utils.getAPILevel() + "", "UTF-8"));
				} catch (UnsupportedEncodingException e) { }
				try {
					infoJSON.put(WS_DEVICE_TYPE, URLEncoder.encode(af_utils.getDeviceType(pContext), "UTF-8"));
				} catch (UnsupportedEncodingException e) { }
				try {
					infoJSON.put(WS_DEVICE_BRAND, URLEncoder.encode(Build.BRAND, "UTF-8"));
				} catch (UnsupportedEncodingException e) { }
				try {
					infoJSON.put(WS_DEVICE_MODEL, URLEncoder.encode(Build.MODEL, "UTF-8"));
				} catch (UnsupportedEncodingException e) { }
				try {
					// Sent as the string "1" or "0", while netIsRoam below is the number 1 or 0.
					infoJSON.put(WS_DEVICE_ISADVERTISERID, URLEncoder.encode(af_NotificationsManager.getIsAdvertiserID() ? "1" : "0", "UTF-8"));
				} catch (UnsupportedEncodingException e) { }
				
				infoJSON.put(WS_DEVICE_TIMEZONE, af_utils.getTimeZoneAsGMTOffset());
				infoJSON.put(WS_DEVICE_LOCALE, Locale.getDefault().getLanguage().toLowerCase(Locale.US));
				
				// pContext is dereferenced here, so this branch needs a non-null context.
				af_NetworkInfo info = af_NetworkInfo.getInstance(pContext.getApplicationContext());
				infoJSON.put(WS_NETWORK_PROVIDER, info.getNetworkProvider());
				infoJSON.put(WS_NETWORK_TYPE, info.getNetworkType());
				infoJSON.put(WS_NETWORK_SUBTYPE, info.getNetworkSubType());
				infoJSON.put(WS_NETWORK_ISROAMING, info.isRoaming() ? 1 : 0);
				
			} 
			else {
				throw new RuntimeException("AppBooster jar version is incorrect or absent - Appbooster library release number somehow not found!!");
			}
		}
		catch (JSONException e) {
			// Any JSONException makes the whole object null rather than partly filled.
			infoJSON = null;
		}
		
		return infoJSON;		
	}
	
	
	private static String getCurrentConfig(Context pContext)
	{
		return getCurrentConfigAsJSonObject(pContext).toString();
	}
		
	/**
	 * A null pNewConfig never counts as a change. Otherwise it is a change when nothing is stored
	 * under pKeyName or the stored text differs.
	 */
	public static boolean hasConfigChanged(Context pContext, String pKeyName, String pNewConfig)
	{
		boolean hasChanged = false;
		
		if(pNewConfig!=null) {
			//get current cached version
		    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		    String configVersion = sharedPrefs.getString(pKeyName, null);
		    
		    //if current is empty or different than new
		    if((configVersion==null) || (pNewConfig.compareTo(configVersion)!=0)) {
		    	hasChanged = true;
		    }
		}

		return hasChanged;
	}
	
	public static boolean hasConfigChanged(Context pContext, String pNewConfig){
		return hasConfigChanged(pContext, PREFS_KEY_CONFIG, pNewConfig);
	}
	
	/**
	 * commit writes synchronously. Saving under any key clears the cached change, so
	 * getDeviceConfigIfChanged then returns null.
	 */
	public static void saveConfig(Context pContext, String pKeyName, String pConfig)
	{
		//get instance
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		//get editor
		SharedPreferences.Editor ed = sharedPrefs.edit();
		//set new value
		ed.putString(pKeyName, pConfig);
		//save
		ed.commit();
		
		sChangedConfig = null;
	}
	
	public static void saveConfig(Context pContext, String pConfig){
		saveConfig(pContext, PREFS_KEY_CONFIG, pConfig);
	}
	

}
