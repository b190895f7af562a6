package com.norvinex.adUnitJAR.utils;

import com.norvinex.appbooster.jar.af_Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * AFURL Class for building the URL of the ad web service call.
 * <p>
 * Usage:
 * <ul>
 * <li>
 * You get the instance of the AFURL thanks to this:
 * <code>AFURL.getInstance()</code></li>
 * <br>
 * <li>
 * You can replace successively identifiers by proper values as follows:
 * <code>replaceParam(PARAM_ID, "value")</code>. For example,
 * <code>.replaceParam(SDK_TOKEN, "values")</code> will replace the default SDK
 * Token parameter by the value <i>values</i>.</li>
 * <br>
 * <li>
 * Now, you can generate the URL thanks to: <code>generateURL()</code></li>
 * <br>
 * </ul>
 * You can see the declared PARAM_ID in this class. <br>
 * NOTE: The order of the parameters is managed by iterator over a
 * LinkedHashMap.
 *
 */
public class AFURL {

	/**
	 * Value sent for any parameter that was never replaced, so every declared key always appears
	 * in the query.
	 */
	private static final String DUMMY_STR = "dummy";

	/**
	 * public static attributes
	 */
	public static final String SDK_VERSION = "[SDK_VERSION]";
	public static final String ADUNIT_VERSION = "[ADUNIT_VERSION]";
	public static final String ADUNIT_ISDEBUG = "[ADUNIT_DEBUG]";
	public static final String SDK_TOKEN = "[SDK_TOKEN]";
	public static final String APP_VERSION = "[APP_VERSION]";
	public static final String DEVICE_LANG = "[DEVICE_LANG]";
	public static final String DEVICE_DATE = "[DEVICE_DATE]";
	public static final String DEVICE_BRAND = "[DEVICE_BRAND]";
	public static final String DEVICE_MODEL = "[DEVICE_ID_MODEL]";
	public static final String DEVICE_SCREEN_DENSITY = "[DEVICE_SCREEN_DENSITY]";
	public static final String DEVICE_ID = "[DEVICE_ID]";
	public static final String DEVICE_ID_IS_ADVERTISER_ID = "[DEVICE_ID_IS_ADVERTISER_ID]";
	public static final String DEVICE_OS = "[DEVICE_OS]";
	public static final String DEVICE_TYPE = "[DEVICE_TYPE]";
	public static final String NETWORK_PROVIDER = "[NETWORK_PROVIDER]";
	public static final String NETWORK_TYPE = "[NETWORK_TYPE]";
	public static final String NEWORK_SUBTYPE = "[NEWORK_SUBTYPE]";
	public static final String NETWORK_IS_ROAMING = "[NETWORK_IS_ROAMING]";

	/**
	 * private static attributes
	 */
	private static AFURL instance = null;
	private static final String AFADSDK_GENERIC_URL = "https://yen.vendor.example/ws/adunit/";
	private static final String AFADSDK_GENERIC_ANDR_URL = AFADSDK_GENERIC_URL + "android/AndroidAdsJSon.php";

	/**
	 * In this ASSOCIATIVE TABLE: <Key Value, pair: (NameValuePair, defaut value)> will match
	 * parameters, name and default values of the URL call. NOTE: we use a
	 * LinkedHashMap in order to maintain the ordering of the elements.
	 */
	@SuppressWarnings("serial")
	private static HashMap<String, NameValuePair> AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP = new LinkedHashMap<String, NameValuePair>() {
		{
			// Insertion order here is the query-string order. The field is typed HashMap, but the
			// order depends on the instance being a LinkedHashMap. The map is static, so values
			// set through replaceParam persist across calls and are shared by every caller.
			put(SDK_TOKEN,				new BasicNameValuePair("sdktoken", DUMMY_STR));
			put(SDK_VERSION,			new BasicNameValuePair("sdk_version", DUMMY_STR));
			put(ADUNIT_VERSION,			new BasicNameValuePair("adunit_version", DUMMY_STR));
			put(ADUNIT_ISDEBUG,			new BasicNameValuePair("adunit_debug", DUMMY_STR));
			put(APP_VERSION,			new BasicNameValuePair("app_version", DUMMY_STR));
			put(DEVICE_LANG,			new BasicNameValuePair("device_lang", DUMMY_STR));
			put(DEVICE_DATE,			new BasicNameValuePair("device_date", DUMMY_STR));
			put(DEVICE_BRAND,			new BasicNameValuePair("device_brand", DUMMY_STR));
			put(DEVICE_MODEL,			new BasicNameValuePair("device_model", DUMMY_STR));
			put(DEVICE_SCREEN_DENSITY,	new BasicNameValuePair("device_screen_density", DUMMY_STR));
			put(DEVICE_TYPE,			new BasicNameValuePair("device_type", DUMMY_STR));
			put(DEVICE_ID,				new BasicNameValuePair("device_id", DUMMY_STR));
			put(DEVICE_ID_IS_ADVERTISER_ID,			new BasicNameValuePair("device_is_advertiserid", DUMMY_STR));
			put(DEVICE_OS,				new BasicNameValuePair("device_os", DUMMY_STR));
			put(NETWORK_PROVIDER,		new BasicNameValuePair("network_provider", DUMMY_STR));
			put(NETWORK_TYPE,			new BasicNameValuePair("network_type", DUMMY_STR));
			put(NEWORK_SUBTYPE,			new BasicNameValuePair("network_subtype", DUMMY_STR));
			put(NETWORK_IS_ROAMING,		new BasicNameValuePair("network_is_roaming", DUMMY_STR));
		}
	};

	/**
	 * private attributes
	 */
	private String cachedURL;

	/**
	 * Private constructor
	 */
	private AFURL() {
	}

	/**
	 * Lazily creates the single instance. The instance holds only the cached URL, because
	 * parameter values live in the static map.
	 */
	public static AFURL getInstance() {
		if (AFURL.instance == null) {
			AFURL.instance = new AFURL();
		}
		return AFURL.instance;
	}

	/**
	 * Replace, in the given parameter map, the value of the parameter defined
	 * by its parameterID with the given value
	 *
	 * @param urlParamMap
	 *            Parameter map to update
	 * @param paramID
	 *            Parameter ID to replace in the list
	 * @param paramValue
	 *            new parameter value corresponding to the given parameter ID to
	 *            add
	 * @return The updated parameter map. A RuntimeException is thrown if the
	 *         map is null or empty, or if the parameter ID is null, empty or
	 *         unknown
	 */
	private HashMap<String, NameValuePair> replaceParamValueInURLParamMap(HashMap<String, NameValuePair> urlParamMap,
			String paramID, String paramValue) {

		// First: control parameter (should never occur)
		if (urlParamMap == null || urlParamMap.isEmpty()) {
			throw new RuntimeException("generateURLWithValues cannot work with null or empty URL param map. Ensure this is not null.");
		}
		if (paramID == null || paramID.length() == 0) {
			throw new RuntimeException("generateURLWithValues cannot work with a null parameter ID to replace. Ensure this is not null.");
		}

		// Then find paramID corresponding NameValuePair
		NameValuePair nmvlp = AFURL.AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP.get(paramID);
		// Only the IDs declared above are accepted. The stored pair keeps its wire name and only
		// its value changes.
		if (nmvlp == null) {
			throw new RuntimeException("Invalid parameter ID supplied. Check its ID properly");
		}
		// Putting an existing key back into a LinkedHashMap keeps its position, so a replacement
		// never reorders the query.
		urlParamMap.put(paramID, new BasicNameValuePair(nmvlp.getName(), paramValue));
		return urlParamMap;
	}

	/**
	 * Generate a proper URL from the given namevaluepair param hash map
	 *
	 * @param urlParamMap HashMap of URL parameter that will be used to generate the complete URL
	 * @return The URL built with the provided map
	 */
	private String generateURL(HashMap<String, NameValuePair> urlParamMap) {

		// Iterate over the given list (it is now sure that there are only valid values present so far in the key, value pair)
		// Generate a valid URL with the appropriated namevaluepairs
		List<NameValuePair> urlParamList = new ArrayList<NameValuePair>(urlParamMap.values());
		String url = AFURL.AFADSDK_GENERIC_ANDR_URL;
		int count = 0;
		for (NameValuePair nmvl : urlParamList) {
			// The first pair gets "?" and later ones "&". BasicNameValuePair prints name=value,
			// giving for example .../AndroidAdsJSon.php?sdktoken=dummy&sdk_version=dummy&...
			// Values are appended as stored, so they must already be encoded.
			url += (((count == 0) ? "?" : "&") + nmvl.toString());
			count++;
		}

		return url;
	}

	/**
	 * Will replace the given parameter by the value specified in a chaining way
	 * @param paramID Parameter ID to replace in the list. Will be one of the
	 * attributes defined in this class.
	 * @param paramValue Value of the parameter, URL-encoded by this method
	 * @return An AFURL object
	 */
	public AFURL replaceParam(String paramID, String paramValue) {

		// If encoding throws, for instance on a null value, the empty string replaces the previous
		// value and the failure is only logged.
		String URLEncodedParamValue = "";
		try {
			// Encoding happens here, once, and generateURL adds no further escaping. A space
			// becomes "+".
			URLEncodedParamValue = URLEncoder.encode(paramValue, "UTF-8");
		} catch (Exception e) {
			af_Log.e("AFURL", "exception in replaceParam: " + e.toString());
		}
		replaceParamValueInURLParamMap(AFURL.AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP, paramID, URLEncodedParamValue);
		return this;
	}

	/**
	 * Will generate the real URL that will be used to make the real call
	 *
	 * @return Generated URL to make the call
	 */
	public String generateURL() {
		// Each call rebuilds the URL from the current map and overwrites the cache.
		this.cachedURL = generateURL(AFURL.AFADSDK_ANDR_URL_NAMEVALUEPAIR_MAP);
		return cachedURL;
	}

	/**
	 * Retrieve the previously returned value from generateURL();
	 *
	 * @return Cached URL
	 */
	public String getCachedURL() {
		// Returns the URL as it stood at the last generateURL. Later replaceParam calls show up
		// only after generateURL runs again.
		if (this.cachedURL == null || this.cachedURL.length() == 0) {
			// No cachedURL? then generate it
			generateURL();
		}
		return this.cachedURL;
	}
}
