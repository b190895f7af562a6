/*
 * Not an SDK: the switchboard shared by the stand-ins of the ad SDKs that SolteBex mediates
 * (DFP com.google.android.gms.ads, Facebook Audience Network com.facebook.ads,
 * SmartAdServer com.smartadserver.android.library, adsdk com.adsdk.sdk).
 * A stand-in's load is kept here, then answered later on the main thread: it fills,
 * unless the test said no fill (or silent: no answer at all) for that SDK.
 * The interstitial on screen is closed by closeInterstitial(), as a user would.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdStandIn {

	public static final String DFP = "dfp";
	public static final String FACEBOOK = "fb";
	public static final String SAS = "sas";
	public static final String ADSDK = "adsdk";

	/** SDKs answering "no fill". */
	public static final Set<String> noFill = new HashSet<String>();
	/** SDKs never answering. */
	public static final Set<String> silent = new HashSet<String>();
	/** Every load received, with "sdk" and what the request held. */
	public static final List<Map<String, Object>> loads = new CopyOnWriteArrayList<Map<String, Object>>();

	private static Runnable sClose;

	public static void reset() {
		noFill.clear();
		silent.clear();
		loads.clear();
		sClose = null;
	}

	/** Keeps the load and answers it later on the main thread. */
	public static void load(String sdk, Map<String, Object> request, Runnable fill, Runnable fail) {
		request.put("sdk", sdk);
		loads.add(request);
		if (!silent.contains(sdk)) {
			new Handler(Looper.getMainLooper()).post(noFill.contains(sdk) ? fail : fill);
		}
	}

	/** An interstitial is on screen; close is what its SDK does when the user closes it. */
	public static void shown(Runnable close) {
		sClose = close;
	}

	/** The user closes the interstitial on screen. */
	public static boolean closeInterstitial() {
		Runnable close = sClose;
		sClose = null;
		if (close != null) {
			close.run();
		}
		return close != null;
	}
}
