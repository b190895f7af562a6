package com.norvinex.appbooster.jar.tools;

import android.util.Base64;

/**
 * Base64 encoding. The URL-safe alphabet is used so that the encoded keys
 * can name files (af_ImageCache).
 */
public final class af_Base64 {

	private af_Base64() {
	}

	public static String encodeBytes(byte[] pSource) {
		return Base64.encodeToString(pSource, Base64.NO_WRAP | Base64.URL_SAFE);
	}
}
