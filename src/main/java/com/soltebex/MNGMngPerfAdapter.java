/*
 * Adapts an ad SDK's banner view and interstitial manager to the SolteBexAdapter contract, turning
 * the SDK's listener callbacks into banner or interstitial listener events. createBanner or
 * createInterstitial checks the ad id and advertising id, applies gender and age targeting, posts
 * a timeout on the supplied Handler and then starts the request. Whichever of adLoadSucceeded,
 * noAdFound or onTimeOut runs first clears mIsWaiting and reports; nothing sets the flag back to
 * true, so an instance reports at most one load or fail outcome. releaseMemory releases the SDK
 * objects and cancels the pending timeout.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.soltebex.global.MNGConstants;
import com.soltebex.util.SolteBexType;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public class MNGMngPerfAdapter extends SolteBexAdapter implements AdListener {

    private final String TAG = MNGMngPerfAdapter.class.getSimpleName();

    /**
     * Read from the "s" entry of the parameters; isValidId rejects null or empty values before any
     * SDK object is built.
     */
    private String mMNGperfAdId;

    private AdView mBanner;
    private AdManager mInterstitial;

    /**
     * Starts true and is only ever cleared, so it acts as a one-shot gate shared by the success,
     * no-fill and timeout paths.
     */
    private boolean mIsWaiting = true;

    /**
     * Supplied by the caller and may be null, in which case no timeout is ever posted and only SDK
     * callbacks end the wait.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    public MNGMngPerfAdapter(HashMap<String, String> parameters, Context context,
            Handler handler) {

        super(parameters, context);

        this.mMNGperfAdId = mParameters.get("s");
        this.mHandler = handler;

        // A single Runnable instance is kept so that removeCallbacks in cancelTimeOut can remove
        // exactly the one posted by scheduleTimer.
        mRunnable = new Runnable() {

            @Override
            public void run() {
                onTimeOut();
            }
        };
    }

    @Override
    public boolean createBanner(MNGFrame frame, MNGPreference preference) {

        boolean result = true;

        if (!isValidId()) {
            result = false;
        } else {

            mBanner = new AdView(mContext, "https://mobile.sample-network.example", mMNGperfAdId, true, true,
                    true);

            mBanner.setAdListener(this);

            mBanner.setMraid(1);

            // A null preference skips all targeting; gender values other than male or female fall
            // through the switch and leave gender unset.
            if (preference != null) {
                switch (preference.getGender()) {
                    case MNGGenderMale:
                        mBanner.setGender("M");
                        break;
                    case MNGGenderFemale:
                        mBanner.setGender("F");
                        break;
                }

                // Age is forwarded only when it differs from the VARIABLE_NOT_SET sentinel.
                if (preference.getAge() != MNGConstants.VARIABLE_NOT_SET) {
                    mBanner.setAge(preference.getAge());
                }
            }

            mBanner.setUserId(SolteBexFactory.mAdvertisingId);

            // Runs before mTimeOut is read by scheduleTimer on the next line.
            checkTimeoutPriority();

            // The timeout is posted before the load starts, so a callback that arrives while
            // loadNextAd is still running finds a posted runnable to remove.
            scheduleTimer(mTimeOut);

            mBanner.loadNextAd();
        }

        return result;
    }

    @Override
    public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {

        boolean result = true;

        // Returns false without creating the manager or posting a timer when either id is missing.
        if (!isValidId()) {
            result = false;
        } else {

            mInterstitial = new AdManager(mContext, "https://mobile.sample-network.example", mMNGperfAdId,
                    true, true);
            mInterstitial.setListener(this);

            mInterstitial.setMraid(1);

            if (preference != null) {
                switch (preference.getGender()) {
                    case MNGGenderMale:
                        mInterstitial.setGender("M");

                        break;
                    case MNGGenderFemale:
                        mInterstitial.setGender("F");
                        break;
                }

                if (preference.getAge() != MNGConstants.VARIABLE_NOT_SET) {
                    mInterstitial.setAge(preference.getAge());
                }
            }

            mInterstitial.setUserId(SolteBexFactory.mAdvertisingId);

            mInterstitial.setClickType(0);
            mInterstitial.setInterstitialCloseButton(1);

            checkTimeoutPriority();

            scheduleTimer(mTimeOut);

            mInterstitial.requestAd();
        }

        return result;
    }

    @Override
    public void adClicked() {
    }

    @Override
    public void adClosed(Ad ad, boolean completed) {

        // Closing is forwarded only for interstitials; a closed banner produces no event.
        if (mAdsType == SolteBexType.SolteBexTypeInterstitial && mInterstitialListener != null) {
            mInterstitialListener.interstitialDisappear();
        }
    }

    @Override
    public void adLoadSucceeded(Ad ad) {

        if (mIsWaiting) {

            mIsWaiting = false;

            // Cancelled before notifying so the timer cannot later report a failure for a request
            // that already succeeded.
            cancelTimeOut();

            switch (mAdsType) {
                case SolteBexTypeBanner:
                    // bannerDidLoad is skipped when the view already has a parent, so a view that
                    // is already placed in a layout is not handed out again.
                    if (mBannerListener != null && mBanner.getParent() == null) {
                        mBannerListener.bannerDidLoad(mBanner);
                    }
                    break;
                case SolteBexTypeInterstitial:
                    if (mInterstitialListener != null) {
                        mInterstitialListener.interstitialDidLoad();
                    }
                    break;
            }
        }
    }

    @Override
    public void adShown(Ad ad, boolean succeeded) {
    }

    @Override
    public void noAdFound() {

        // Same gate as in adLoadSucceeded, so a no-fill after a timeout or success is ignored.
        if (mIsWaiting) {

            mIsWaiting = false;

            cancelTimeOut();

            switch (mAdsType) {
                case SolteBexTypeBanner:
                    if (mBannerListener != null) {
                        MNGDebugLog.e(TAG, "noAdFound");
                        mBannerListener.bannerDidFail(new Exception("noAdFound"));
                    }
                    break;
                case SolteBexTypeInterstitial:
                    if (mInterstitialListener != null) {
                        MNGDebugLog.e(TAG, "noAdFound");
                        mInterstitialListener.interstitialDidFail(new Exception("noAdFound"));
                    }
                    break;
            }
        }
    }

    @Override
    public void releaseMemory() {

        // Cleared first so that SDK callbacks or a timer firing during teardown report nothing.
        mIsWaiting = false;

        if (mBanner != null) {

            mBanner.release();
            mBanner = null;
        }

        if (mInterstitial != null) {

            mInterstitial.release();
            mInterstitial = null;
        }

        cancelTimeOut();

        super.releaseMemory();
    }

    /**
     * Runs on the Handler's thread after mTimeOut milliseconds unless cancelTimeOut removed it; it
     * reports a TimeoutException to whichever listener matches mAdsType.
     */
    private void onTimeOut() {

        if (mIsWaiting) {

            mIsWaiting = false;

            Exception timeOutException = new TimeoutException();

            MNGDebugLog.e(TAG, timeOutException.toString());

            switch (mAdsType) {
                case SolteBexTypeBanner:
                    if (mBannerListener != null) {
                        mBannerListener.bannerDidFail(timeOutException);

                    }
                    break;
                case SolteBexTypeInterstitial:
                    if (mInterstitialListener != null) {
                        mInterstitialListener.interstitialDidFail(timeOutException);
                    }
                    break;
            }
        }
    }

    /**
     * Nulling the handler and runnable makes a second call a no-op and makes any later
     * scheduleTimer post nothing.
     */
    private void cancelTimeOut() {

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
    }

    /**
     * postDelayed takes milliseconds, so mTimeOut is a delay in milliseconds.
     */
    private void scheduleTimer(int timeOut) {

        if (mHandler != null) {

            mHandler.postDelayed(mRunnable, timeOut);
        }
    }

    @Override
    public boolean displayInterstitial() {

        boolean result;
        // Shows the ad only once the SDK reports it loaded; otherwise it returns false and shows
        // nothing.
        if (mInterstitial != null && mInterstitial.isAdLoaded()) {

            mInterstitial.showAd();

            result = true;
        } else {

            result = false;
        }
        return result;
    }

    @Override
    public boolean isInterstitialReady() {

        return mInterstitial != null ? mInterstitial.isAdLoaded() : false;
    }

    /**
     * Both the network ad id and the advertising id from SolteBexFactory must be non-null and
     * non-empty for a request to start.
     */
    private boolean isValidId() {

        boolean result;

        if (mMNGperfAdId == null || mMNGperfAdId.equals("") || SolteBexFactory.mAdvertisingId == null
                || SolteBexFactory.mAdvertisingId.equals("")) {

            MNGDebugLog.e(TAG, "verify your ids");

            result = false;
        } else {

            result = true;
        }

        return result;
    }
}
