package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The current network of the device, as sent in the device configuration.
 */
public final class af_NetworkInfo {

	private static af_NetworkInfo sThis = null;

	private final Context mContext;

	private af_NetworkInfo(Context pContext) {
		mContext = pContext;
	}

	public static synchronized af_NetworkInfo getInstance(Context pContext) {
		if (sThis == null) {
			sThis = new af_NetworkInfo(pContext);
		}
		return sThis;
	}

	private NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	/**
	 * @return the name of the mobile operator, "" if none.
	 */
	public String getNetworkProvider() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm != null ? tm.getNetworkOperatorName() : null;
		return name != null ? name : "";
	}

	/**
	 * @return the type of the active network (WIFI, MOBILE...), "" if none.
	 */
	public String getNetworkType() {
		NetworkInfo info = getActiveNetwork();
		return info != null ? info.getTypeName() : "";
	}

	/**
	 * @return the subtype of the active network (LTE, UMTS...), "" if none.
	 */
	public String getNetworkSubType() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.getSubtypeName() != null ? info.getSubtypeName() : "";
	}

	public boolean isRoaming() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isRoaming();
	}
}
