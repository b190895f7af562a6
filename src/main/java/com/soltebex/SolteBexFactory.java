/*
 * Loads one ad of a placement at a time. createAd marks the factory busy and reads the config on a
 * worker thread. onConfig then continues on the main thread: it finds the placement, applies its
 * capping, collects the configured servers in MNGAllServerName order and sorts them by priority.
 * tryNextServer takes servers off the front and wires each adapter's listeners back to this
 * factory. An adapter failure releases it and tries the next server; a load clears the busy flag
 * and goes on to the application's listener; running out of servers ends in onFail. The capping
 * state is static, so it is shared by every factory.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.soltebex.global.MNGConstants;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.util.MNGCappingManager;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGParameter;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGWebClient;
import com.soltebex.util.SolteBexType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Gives the ads of a placement. The placement id is "/appId/name": the dispatcher's config of the
 * app (kept until its Expires date) lists for each placement its capping and its ad servers, each
 * with its priority, its timeout and its params; the servers are asked in priority order until one
 * gives the ad.
 */
public class SolteBexFactory implements MNGBannerListener, MNGInterstitialListener, MNGNativeListener {

	// The advertising id sent to the dispatcher and to the servers.
	public static String mAdvertisingId;

	// The capping of the placements, kept for the whole application.
	private static MNGCappingManager mCappingManager = new MNGCappingManager();

	private Context mContext;
	private Handler mHandler;
	private MNGSharedPreferences mSharedPreferences;
	private String mPlacementId;
	/**
	 * In milliseconds once setTimeOut has run; left at VARIABLE_NOT_SET, each adapter's
	 * checkTimeoutPriority uses the server's timeout or the default.
	 */
	private int mTimeOut = MNGConstants.VARIABLE_NOT_SET;
	/**
	 * Set from createAd until a load, a final failure or releaseMemory; while it is set, createAd
	 * refuses, and once it is cleared a late config is dropped.
	 */
	private boolean mIsBusy;
	private SolteBexType mAdsType;
	private MNGFrame mFrame;
	private MNGPreference mPreference;
	private boolean mAutoLoadInterstitial;
	/**
	 * The servers not yet asked, in ascending priority; tryNextServer removes each one before
	 * asking it.
	 */
	private List<JSONObject> mServers = new ArrayList<JSONObject>();
	private SolteBexAdapter mAdapter;
	private MNGBannerListener mBannerListener;
	private MNGInterstitialListener mInterstitialListener;
	private MNGNativeListener mNativeListener;
	private final String TAG = SolteBexFactory.class.getSimpleName();

	public SolteBexFactory(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		mSharedPreferences = new MNGSharedPreferences(context);
		// Each new factory overwrites this static field, which every factory sends.
		mAdvertisingId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @param timeOut the time given to each server, in seconds.
	 */
	public void setTimeOut(int timeOut) {
		// For example, 5 becomes 5000 ms.
		mTimeOut = timeOut * 1000;
	}

	public void setPlacementId(String placementId) {
		mPlacementId = placementId;
	}

	public void setBannerListener(MNGBannerListener listener) {
		mBannerListener = listener;
	}

	public void setInterstitialListener(MNGInterstitialListener listener) {
		mInterstitialListener = listener;
	}

	public void setNativeListener(MNGNativeListener listener) {
		mNativeListener = listener;
	}

	/**
	 * @return true while an ad is being loaded.
	 */
	public boolean isBusy() {
		return mIsBusy;
	}

	public boolean createBanner(MNGFrame frame) {
		mFrame = frame;
		return createAd(SolteBexType.SolteBexTypeBanner, null);
	}

	/**
	 * @param autoLoadInterstitial whether a server may display its interstitial as soon as it is loaded.
	 */
	public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {
		mAutoLoadInterstitial = autoLoadInterstitial;
		return createAd(SolteBexType.SolteBexTypeInterstitial, preference);
	}

	public boolean createNative(MNGPreference preference) {
		return createAd(SolteBexType.SolteBexTypeNative, preference);
	}

	public boolean isInterstitialReady() {
		return mAdapter != null && mAdapter.isInterstitialReady();
	}

	public boolean displayInterstitial() {
		return mAdapter != null && mAdapter.displayInterstitial();
	}

	public void releaseMemory() {
		mIsBusy = false;
		mServers.clear();
		releaseAdapter();
	}

	/**
	 * Starts loading an ad: the config is read on a worker thread, the servers are then asked on the main thread.
	 * @return false if busy or without placement.
	 */
	private boolean createAd(SolteBexType adsType, MNGPreference preference) {
		if (mIsBusy || mPlacementId == null) {
			return false;
		}
		mIsBusy = true;
		// A previous adapter, such as one holding a loaded interstitial, is released here, so its
		// ad can no longer be checked or shown.
		releaseAdapter();
		mAdsType = adsType;
		mPreference = preference;
		// getConfig may make a network call, so it runs off the main thread; posting the result
		// keeps onConfig and all adapter calls on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String config = getConfig();
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						onConfig(config);
					}
				});
			}
		}).start();
		return true;
	}

	/**
	 * @return the kept config if not expired, else the dispatcher's one (then kept), or null.
	 */
	private String getConfig() {
		String config = mSharedPreferences.getDispatcher();
		// A missing or unparsable Expires date counts as expired, because isExpired returns true
		// on any exception, and then a fresh config is fetched.
		if (config != null && !isExpired(mSharedPreferences.getExpiresDate())) {
			MNGDebugLog.d(TAG, "config kept until " + mSharedPreferences.getExpiresDate());
			return config;
		}
		try {
			HashMap<String, String> header = new HashMap<String, String>();
			header.put(MNGConstants.WebService.ADVERTISING_ID, mAdvertisingId);
			MNGWebClient.ResponseObject response = MNGWebClient.executeHttpGet(
					MNGConstants.WebService.initUrl(getAppId()), header);
			// Only an OK status stores the config and its Expires date. Anything else returns
			// null, which fails to parse in onConfig, so the placement is not found and onFail is
			// called.
			if (response.getResponseCode() == MNGConstants.STATUS_CODE_OK) {
				mSharedPreferences.setDispatcher(response.getResponseBody());
				mSharedPreferences.setExpiresDate(response.getExpires());
				return response.getResponseBody();
			}
			MNGDebugLog.e(TAG, response.toString());
		} catch (Exception e) {
			MNGDebugLog.e(TAG, e.toString(), e);
		}
		return null;
	}

	private boolean isExpired(String expiresDate) {
		try {
			return new SimpleDateFormat(MNGConstants.DATE_FORMAT_KEY, Locale.US).parse(expiresDate).before(new Date());
		} catch (Exception e) {
			return true;
		}
	}

	private String getAppId() {
		// "/123/home" splits into "", "123" and "home", giving "123"; an id with no slash is used
		// whole.
		String[] parts = mPlacementId.split("/");
		return parts.length > 1 ? parts[1] : mPlacementId;
	}

	private void onConfig(String config) {
		// releaseMemory cleared the flag before the config arrived, so this load was abandoned.
		if (!mIsBusy) {
			return;
		}
		JSONObject placement = null;
		try {
			JSONArray placements = new JSONObject(config).getJSONArray(MNGParameter.MNGPlacements);
			// The loop does not stop at a match, so when ids repeat, the last placement wins.
			for (int i = MNGConstants.COLLECTION_START; i < placements.length(); i++) {
				if (mPlacementId.equals(placements.getJSONObject(i).optString(MNGParameter.MNGPlacementsId))) {
					placement = placements.getJSONObject(i);
				}
			}
		} catch (Exception e) {
			MNGDebugLog.e(TAG, "bad config: " + e.toString());
		}
		if (placement == null) {
			onFail(new Exception("no config for placement " + mPlacementId));
			return;
		}
		// A placement without a capping keeps any value stored earlier for the same id.
		if (placement.has(MNGParameter.MNGCapping)) {
			mCappingManager.setMaxCapping(mPlacementId, placement.optInt(MNGParameter.MNGCapping));
		}
		if (isCapped()) {
			onFail(new Exception("capping reached for placement " + mPlacementId));
			return;
		}
		mServers.clear();
		JSONObject servers = placement.optJSONObject(MNGParameter.MNGAdservers);
		// Only names in MNGAllServerName are read, and keys not in it are ignored. The name is
		// written into each server object so createAdapter can pick the class.
		for (String name : MNGParameter.MNGAllServerName) {
			JSONObject server = servers != null ? servers.optJSONObject(name) : null;
			if (server != null) {
				try {
					mServers.add(server.put(MNGParameter.MNGName, name));
				} catch (Exception e) {
					MNGDebugLog.e(TAG, e.toString());
				}
			}
		}
		Collections.sort(mServers, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject server1, JSONObject server2) {
				// Ascending priority, with a missing priority counting as 0; the sort is stable,
				// so ties keep the MNGAllServerName order. For example, priorities 2 and 1 ask the
				// server with priority 1 first.
				return server1.optInt(MNGParameter.MNGPriority) - server2.optInt(MNGParameter.MNGPriority);
			}
		});
		tryNextServer();
	}

	/**
	 * The capping of a placement lets one ad through every "capping" asks.
	 * @return true if this ask is refused.
	 */
	private boolean isCapped() {
		int maxCapping = mCappingManager.getMaxCapping(mPlacementId);
		if (maxCapping == MNGConstants.CAPPING_NOT_SET) {
			return false;
		}
		// After an ask passes, the index equals maxCapping, and each later ask lowers it by one
		// and is refused until it is back at CAPPING_INIT. With maxCapping equal to CAPPING_INIT +
		// 2, the asks go pass, refuse, refuse, pass.
		if (mCappingManager.getCurrentCappingIndex(mPlacementId) > MNGConstants.CAPPING_INIT) {
			mCappingManager.decreaseCurrentCappingIndex(mPlacementId);
			return true;
		}
		mCappingManager.setCurrentCappingIndex(mPlacementId, maxCapping);
		return false;
	}

	/**
	 * Asks the next server by priority; a server that refuses at once is skipped.
	 */
	private void tryNextServer() {
		while (!mServers.isEmpty()) {
			// Removing the server means each one is asked at most once per load.
			JSONObject server = mServers.remove(MNGConstants.PRIORITY_START);
			// Names with no adapter class give null and are skipped.
			mAdapter = createAdapter(server);
			if (mAdapter != null) {
				mAdapter.mAdsType = mAdsType;
				mAdapter.mTimeOut = mTimeOut;
				// With the factory as listener, an adapter failure can try the next server before
				// the application hears anything.
				mAdapter.mBannerListener = this;
				mAdapter.mInterstitialListener = this;
				mAdapter.mNativeListener = this;
				boolean started = false;
				switch (mAdsType) {
				case SolteBexTypeBanner:
					started = mAdapter.createBanner(mFrame, mPreference);
					break;
				case SolteBexTypeInterstitial:
					started = mAdapter.createInterstitial(mPreference, mAutoLoadInterstitial);
					break;
				case SolteBexTypeNative:
					started = mAdapter.createNative(mPreference);
					break;
				}
				// true means the adapter is loading and will answer through a listener. false, for
				// a format it lacks or bad ids, releases it and the loop continues at once.
				if (started) {
					return;
				}
				releaseAdapter();
			}
		}
		// Reached when every server was unknown, refused at once or failed.
		onFail(new Exception("no ad for placement " + mPlacementId));
	}

	private SolteBexAdapter createAdapter(JSONObject server) {
		String name = server.optString(MNGParameter.MNGName);
		HashMap<String, String> parameters = new HashMap<String, String>();
		JSONObject params = server.optJSONObject(MNGParameter.MNGParams);
		if (params != null) {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				parameters.put(key, params.optString(key));
			}
		}
		// The per-server timeout goes in with the params, where checkTimeoutPriority ranks it
		// above the factory's timeout.
		if (server.has(MNGParameter.MNGTimeOut)) {
			parameters.put(MNGParameter.MNGTimeOut, server.optString(MNGParameter.MNGTimeOut));
		}
		MNGDebugLog.d(TAG, "server " + name + " " + parameters);
		if (MNGParameter.MNGDFP.equals(name)) {
			return new MNGDFPAdapter(parameters, mContext, mHandler);
		} else if (MNGParameter.MNGFb.equals(name)) {
			return new MNGFacebookAdapter(parameters, mContext, mHandler);
		} else if (MNGParameter.MNGSmartAdServer.equals(name)) {
			return new MNGSASAdapter(parameters, mContext, mHandler);
		} else if (MNGParameter.MNGMngperf.equals(name)) {
			return new MNGMngPerfAdapter(parameters, mContext, mHandler);
		} else if (MNGParameter.MNGNorviNex.equals(name)) {
			return new MNGNorviNexAdapter(parameters, mContext, mHandler);
		}
		return null;
	}

	private void releaseAdapter() {
		if (mAdapter != null) {
			mAdapter.releaseMemory();
			mAdapter = null;
		}
	}

	private void onFail(Exception exception) {
		mIsBusy = false;
		MNGDebugLog.e(TAG, exception.getMessage());
		// Only the listener of the ad type being loaded hears the failure.
		switch (mAdsType) {
		case SolteBexTypeBanner:
			if (mBannerListener != null) {
				mBannerListener.bannerDidFail(exception);
			}
			break;
		case SolteBexTypeInterstitial:
			if (mInterstitialListener != null) {
				mInterstitialListener.interstitialDidFail(exception);
			}
			break;
		case SolteBexTypeNative:
			if (mNativeListener != null) {
				mNativeListener.nativeObjectDidFail(exception);
			}
			break;
		}
	}

	// The adapters' answers: an ad goes on to the application, a failure to the next server.

	@Override
	public void bannerDidLoad(View view) {
		mIsBusy = false;
		if (mBannerListener != null) {
			mBannerListener.bannerDidLoad(view);
		}
	}

	@Override
	public void bannerDidFail(Exception exception) {
		// The application hears of a failure only once no server is left.
		releaseAdapter();
		tryNextServer();
	}

	@Override
	public void interstitialDidLoad() {
		mIsBusy = false;
		if (mInterstitialListener != null) {
			mInterstitialListener.interstitialDidLoad();
		}
	}

	@Override
	public void interstitialDidFail(Exception exception) {
		// The next server starts at once on the main thread, while the factory stays busy.
		releaseAdapter();
		tryNextServer();
	}

	@Override
	public void interstitialDisappear() {
		if (mInterstitialListener != null) {
			mInterstitialListener.interstitialDisappear();
		}
	}

	@Override
	public void nativeObjectDidLoad(MNGNativeObject nativeObject) {
		mIsBusy = false;
		if (mNativeListener != null) {
			mNativeListener.nativeObjectDidLoad(nativeObject);
		}
	}

	@Override
	public void nativeObjectDidFail(Exception exception) {
		// The failed adapter is released first, so tryNextServer can put a new one in mAdapter.
		releaseAdapter();
		tryNextServer();
	}
}
