/*
 * Loads the modal ad of the NorviNex SDK as an interstitial for the factory. createInterstitial
 * configures the SDK with the token and secret taken from the server params, registers this
 * adapter for its events, arms the timeout on the factory's main-thread handler and starts the
 * SDK. The first of an available Sushi modal, a display failure or the timeout ends the wait, and
 * mIsWaiting lets at most one load result reach the listener. releaseMemory detaches from the SDK,
 * cancels the timeout and drops the listeners.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKFeature;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKModalType;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGParameter;
import com.soltebex.util.MNGPreference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Hands on to the NorviNex SDK: its modal ad is the interstitial.
 */
public class MNGNorviNexAdapter extends SolteBexAdapter implements AFAdSDKEventsDelegate {

	/**
	 * True from construction until the first load result, the timeout or a release;
	 * isInterstitialReady requires it to be false.
	 */
	private boolean mIsWaiting;
	private String mSecretKey;
	private String mSdkToken;
	private AFAdSDK mAFAdSDK;
	private Handler mHandler;
	private Runnable mRunnable;
	private final String TAG = MNGNorviNexAdapter.class.getSimpleName();

	public MNGNorviNexAdapter(HashMap<String, String> parameters,
			Context context, Handler handler) {
		super(parameters, context);
		mIsWaiting = true;
		mSecretKey = mParameters.get(MNGParameter.MNGNorviNexSecretKey);
		mSdkToken = mParameters.get(MNGParameter.MNGNorviNexSdkToken);
		mHandler = handler;
		// If a result already ended the wait, onFail ignores this late TimeoutException.
		mRunnable = new Runnable() {

			@Override
			public void run() {
				onFail(new TimeoutException());
			}
		};
	}

	@Override
	public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {
		// Missing or empty keys answer false at once, so the factory moves to the next server
		// without waiting for a timeout.
		if (!isValidId()) {
			return false;
		}
		mAFAdSDK = AFSDKFactory.getAFAdSDK();
		mAFAdSDK.setAPIKey(mSdkToken).setAPISecret(mSecretKey);
		mAFAdSDK.setFeatures(Arrays.asList(AFAdSDKFeature.AFSDKFeatureMonetization));
		mAFAdSDK.addEventsDelegate(this);
		// This must come before postDelayed, so that mTimeOut holds the server's, the factory's or
		// the default value instead of VARIABLE_NOT_SET; a server timeout of "5000" arms a 5000 ms
		// delay.
		checkTimeoutPriority();
		mHandler.postDelayed(mRunnable, mTimeOut);
		mAFAdSDK.prepare(mContext.getApplicationContext());
		mAFAdSDK.onStart(mContext);
		// When ads are already loaded, the load can end right away instead of waiting for the
		// SDK's callback.
		if (mAFAdSDK.areAdsLoaded()) {
			onModalAdAvailable();
		}
		return true;
	}

	@Override
	public boolean isInterstitialReady() {
		// A Sushi modal that becomes available only after the wait failed still counts as ready
		// here.
		return mAFAdSDK != null && !mIsWaiting && mAFAdSDK.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi);
	}

	@Override
	public boolean displayInterstitial() {
		if (isInterstitialReady()) {
			try {
				// the SDK shows its modal ad in the activity it was given
				mAFAdSDK.setAppContext(mContext);
				// A RuntimeException from the SDK is logged and turned into false instead of
				// reaching the application.
				mAFAdSDK.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi, mContext);
				return true;
			} catch (RuntimeException e) {
				MNGDebugLog.e(TAG, e.toString());
			}
		}
		return false;
	}

	@Override
	public void releaseMemory() {
		// Clearing the flag before nulling the SDK makes any onModalAdAvailable or timeout already
		// posted do nothing.
		mIsWaiting = false;
		if (mAFAdSDK != null) {
			mAFAdSDK.removeEventsDelegate(this);
			mAFAdSDK.onStop();
			mAFAdSDK = null;
		}
		mHandler.removeCallbacks(mRunnable);
		super.releaseMemory();
	}

	private void onFail(Exception exception) {
		if (mIsWaiting) {
			mIsWaiting = false;
			// Cancels the pending timeout so it cannot report a second failure.
			mHandler.removeCallbacks(mRunnable);
			MNGDebugLog.e(TAG, exception.toString());
			if (mInterstitialListener != null) {
				mInterstitialListener.interstitialDidFail(exception);
			}
		}
	}

	private boolean isValidId() {
		if (mSecretKey != null && !mSecretKey.equals("") && mSdkToken != null && !mSdkToken.equals("")) {
			return true;
		} else {
			MNGDebugLog.e(TAG, "verify your ids");
			return false;
		}
	}

	// AFAdSDKEventsDelegate: the NorviNex SDK may call from its own threads, the listeners are called on the main one.

	@Override
	public void onModalAdAvailable() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Rechecked on the main thread, because a release or a timeout may have run
				// between the SDK's call and this post.
				if (mIsWaiting && mAFAdSDK != null) {
					if (mAFAdSDK.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi)) {
						mIsWaiting = false;
						mHandler.removeCallbacks(mRunnable);
						if (mInterstitialListener != null) {
							mInterstitialListener.interstitialDidLoad();
						}
					} else {
						// An availability event for another modal type ends the wait as a failure.
						onFail(new Exception("no NorviNex modal ad"));
					}
				}
			}
		});
	}

	@Override
	public void onModalAdFailedToDisplay(final AFAdSDKError error) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// After the load has ended, onFail's guard drops this display failure, so it never
				// reaches the listener.
				onFail(new Exception(error.getDescription()));
			}
		});
	}

	@Override
	public void onModalAdDismissed() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mInterstitialListener != null) {
					// Passed on without checking mIsWaiting, since a dismissal comes after the
					// load has already ended.
					mInterstitialListener.interstitialDisappear();
				}
			}
		});
	}

	@Override
	public void onEngageSDKInitialized() {
	}

	@Override
	public void onAdUnitInitialized() {
	}

	@Override
	public void onAdsLoaded() {
	}

	@Override
	public void onModalAdPreDisplay() {
	}

	@Override
	public void onModalAdDisplayed() {
	}

	@Override
	public void onModalAdPreDismiss() {
	}

	@Override
	public void onInStreamAdAvailable() {
	}

	@Override
	public void onLeaveApplication() {
	}
}
