/*
 * Holds the library's constant settings in one interface, so every field is implicitly public,
 * static and final: web service endpoints, static image addresses, placeholder tags that callers
 * substitute into URLs, the default text encoding and a type bound. Fields built by joining other
 * constants are themselves compile-time constants and are inlined wherever they are used.
 */
package com.norvinex.appbooster.jar;

/**
 * Interface for keeping all static configuration values for library code and
 * symbols
 */
public interface af_Config
{
	public static final String APPBOOSTER_BUILD = "5425912";

	public static final String APPBOOSTER_VERSION = "2.2.0";

	// SDK
	public static final String APPBOOSTER_GENERIC_URL = "https://sdk.vendor.example/ws/sdk/generic/v2/process/index.php";
	public static final String APPBOOSTER_GENERIC_OLD_URL = "https://sdk.vendor.example/ws/sdk/generic/v1/";
	/**
	 * The tag constants used here are declared further down, which is legal because each reference
	 * is qualified with the interface name and compile-time constants are already set. The result
	 * keeps the literal tags as its t and did query values, so it only carries real values once
	 * those tags are replaced in the string.
	 */
	public static final String APPBOOSTER_FEEDBACK_URL = APPBOOSTER_GENERIC_OLD_URL + "feedback/feedbackForm.php?t=" + af_Config.URL_CUSTOM_TAG_TOKEN + "&did=" + af_Config.URL_CUSTOM_TAG_DID;
	public static final String APPBOOSTER_NOTIFICATIONS_URL = APPBOOSTER_GENERIC_OLD_URL + "notifications.php";
	public static final String APPBOOSTER_ADEVENTS_URL = "https://eve.vendor.example/ws/sdk/generic/v2/processevents.php";
	public static final String APPBOOSTER_MOEVENTS_URL = "https://eve.vendor.example/ws/adunit/ops.php";
	/**
	 * Push registration points at the same endpoint as the generic SDK URL, so changing one
	 * changes both.
	 */
	public static final String APPBOOSTER_PUSHREGISTRATION_URL = APPBOOSTER_GENERIC_URL;

	public static final String AF_API_URL = "https://api.vendor.example/";

	// Static images
	public static final String IMG_URL_PREFIX = "https://static-vendor.example/sdk/android/";
	/**
	 * Each image address is the prefix joined with a file name, so moving the images only needs
	 * the prefix changed.
	 */
	public static final String IMG_READ = IMG_URL_PREFIX + "read.png";
	public static final String IMG_READ_INACTIVE = IMG_URL_PREFIX + "readInactive.png";
	public static final String IMG_OVERL_CLOSE = IMG_URL_PREFIX + "overlay_close.png";
	public static final String IMG_OVERL_BLACK = IMG_URL_PREFIX + "overlay_icon_black.png";
	public static final String IMG_MORE_ARROW = IMG_URL_PREFIX + "moreArrow.png";
	public static final String IMG_BACK = IMG_URL_PREFIX + "back.png";
	public static final String IMG_LOGO = IMG_URL_PREFIX + "vendor_logo.png";
	public static final String IMG_FEEDBACK = IMG_URL_PREFIX + "feedback.png";
	public static final String IMG_CLOSE = IMG_URL_PREFIX + "close.png";

	/**
	 * These bracketed tags are plain text markers that are searched for and replaced in URL
	 * strings such as the feedback URL above.
	 */
	public static final String URL_CUSTOM_TAG_DID = "[DID]";
	public static final String URL_CUSTOM_TAG_TOKEN = "[SDKTOKEN]";
	public static final String URL_CUSTOM_TAG_TYPE = "[TYPE]";
	public static final String URL_CUSTOM_TAG_NID = "[NID]";

	public static final String DEFAULT_ENCODING = "UTF-8";

	public final static int LAST_KNOWN_TYPE = 11;
}
