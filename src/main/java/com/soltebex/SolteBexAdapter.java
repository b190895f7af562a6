package com.soltebex;

import android.content.Context;

import com.soltebex.global.MNGConstants;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGParameter;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.SolteBexType;

import java.util.HashMap;

/**
 * What every ad server's adapter does. The factory sets the type, the timeout and the listeners,
 * then asks the adapter for its ad; a format the server doesn't give answers false.
 */
public abstract class SolteBexAdapter {

	protected HashMap<String, String> mParameters;
	protected Context mContext;
	protected int mTimeOut = MNGConstants.VARIABLE_NOT_SET;
	protected SolteBexType mAdsType;
	protected MNGBannerListener mBannerListener;
	protected MNGInterstitialListener mInterstitialListener;
	protected MNGNativeListener mNativeListener;

	private final String TAG = SolteBexAdapter.class.getSimpleName();

	public SolteBexAdapter(HashMap<String, String> parameters, Context context) {
		mParameters = parameters;
		mContext = context;
	}

	/**
	 * The server's own timeout of the dispatcher config comes first, then the factory's,
	 * then the default one.
	 */
	protected void checkTimeoutPriority() {
		String timeOut = mParameters.get(MNGParameter.MNGTimeOut);
		if (timeOut != null) {
			try {
				mTimeOut = Integer.parseInt(timeOut);
			} catch (NumberFormatException e) {
				MNGDebugLog.e(TAG, e.toString());
			}
		}
		if (mTimeOut <= 0) {
			mTimeOut = MNGConstants.DEFAULT_TIME_OUT;
		}
	}

	public boolean createBanner(MNGFrame frame, MNGPreference preference) {
		return false;
	}

	public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {
		return false;
	}

	public boolean createNative(MNGPreference preference) {
		return false;
	}

	public boolean displayInterstitial() {
		return false;
	}

	public boolean isInterstitialReady() {
		return false;
	}

	public void releaseMemory() {
		mBannerListener = null;
		mInterstitialListener = null;
		mNativeListener = null;
	}
}
