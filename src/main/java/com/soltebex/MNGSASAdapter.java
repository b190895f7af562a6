/*
 * Adapts an ad server SDK's banner and interstitial views to the SolteBexAdapter contract. The
 * constructor parses siteId and formatId as integers and reads pageId, and isValidId gates every
 * request on them. createBanner and createInterstitial apply the keyword target and location from
 * the preference and pass mTimeOut to the SDK's loadAd; the Handler argument is not kept. Results
 * come back through AdResponseHandler, where whichever of adLoadingCompleted or adLoadingFailed
 * runs first clears mIsWaiting and reports. A state listener on the interstitial turns a hide that
 * follows an expansion into interstitialDisappear.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.soltebex.global.MNGConstants;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.HashMap;

public class MNGSASAdapter extends SolteBexAdapter implements SASAdView.AdResponseHandler {

    /**
     * VARIABLE_NOT_SET stays in place when parsing fails, and isValidId tests for it.
     */
    private int mSiteId = MNGConstants.VARIABLE_NOT_SET;
    private int mFormatId = MNGConstants.VARIABLE_NOT_SET;
    /**
     * Not reassigned in this class, so every banner receives REFRESH_RATE_NOT_SET as its refresh
     * interval.
     */
    private int mRefreshRate = MNGConstants.REFRESH_RATE_NOT_SET;
    private String mPageId;

    private SASBannerView mBanner;
    private SASInterstitialView mInterstitial;

    private final String TAG = MNGSASAdapter.class.getSimpleName();

    /**
     * Set when the interstitial expands, so that only a hide which follows an expansion counts as
     * the ad disappearing.
     */
    private boolean mIntertitialExpanded = false;

    /**
     * One-shot gate: starts true and is only cleared, so at most one load or fail outcome is
     * reported.
     */
    private boolean mIsWaiting = true;

    public MNGSASAdapter(HashMap<String, String> parameters, Context context, Handler handler) {

        super(parameters, context);

        try {
            // Integer.parseInt throws NumberFormatException on null or non-numeric text; for
            // example, a siteId of "12a" skips the formatId parse as well, both stay
            // VARIABLE_NOT_SET and isValidId later rejects the request.
            mSiteId = Integer.parseInt(mParameters.get("siteId"));
            mFormatId = Integer.parseInt(mParameters.get("formatId"));
        } catch (NumberFormatException ex) {
            MNGDebugLog.e(TAG, ex.toString());
        }

        mPageId = mParameters.get("pageId");
    }

    @Override
    public boolean createBanner(MNGFrame frame, MNGPreference preference) {

        boolean result = true;

        if (!isValidId()) {
            result = false;
        } else {
            // Stays null when no preference is given, so the request carries no keyword target.
            String target = null;

            mBanner = new SASBannerView(mContext);

            if (preference != null) {
                target = preference.getKeyword();

                if (preference.getLocation() != null) {
                    mBanner.setLocation(preference.getLocation());
                }
            }

            mBanner.setRefreshInterval(mRefreshRate);

            checkTimeoutPriority();

            // The timeout is handed to the SDK, and this adapter receives the result through its
            // AdResponseHandler methods.
            mBanner.loadAd(mSiteId, mPageId, mFormatId, true, target, this, mTimeOut);
        }

        return result;
    }

    @Override
    public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {

        boolean result = true;

        // An interstitial is loaded only when autoLoadInterstitial is true; otherwise this returns
        // false without creating a view.
        if (!autoLoadInterstitial || !isValidId()) {
            result = false;
        } else {

            mInterstitial = new SASInterstitialView(mContext);

            String target = null;

            if (preference != null) {
                target = preference.getKeyword();

                if (preference.getLocation() != null) {
                    mInterstitial.setLocation(preference.getLocation());
                }
            }

            checkTimeoutPriority();

            mInterstitial.loadAd(mSiteId, mPageId, mFormatId, true, target, this, mTimeOut);

            // Registered after loadAd; it only reports disappearance and plays no part in load
            // success or failure.
            mInterstitial.addStateChangeListener(new SASAdView.OnStateChangeListener() {
                /**
                 * Called when the ad state changes
                 *
                 * @param stateChangeEvent
                 *        The event that triggered the state change.
                 */
                @Override
                public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {

                    switch (stateChangeEvent.getType()) {
                        case SASAdView.StateChangeEvent.VIEW_EXPANDED:
                            mIntertitialExpanded = true;
                            break;
                        case SASAdView.StateChangeEvent.VIEW_HIDDEN:
                            // The expanded flag is reset after reporting, so a repeated hide
                            // without a new expansion does not report again.
                            if (mInterstitialListener != null && mIntertitialExpanded) {
                                mInterstitialListener.interstitialDisappear();
                                mIntertitialExpanded = false;
                            }
                            break;
                    }
                }
            });
        }

        return result;
    }

    @Override
    public void adLoadingCompleted(SASAdElement sasAdElement) {

        if (mIsWaiting) {

            mIsWaiting = false;

            switch (mAdsType) {
                case SolteBexTypeBanner:
                    // bannerDidLoad is skipped when the view already has a parent, so a view
                    // already placed in a layout is not handed out again.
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
    public void adLoadingFailed(Exception exception) {

        // Same gate as in adLoadingCompleted, so a failure after a success is ignored.
        if (mIsWaiting) {

            mIsWaiting = false;

            switch (mAdsType) {
                case SolteBexTypeBanner:
                    if (mBannerListener != null) {
                        MNGDebugLog.e(TAG, exception.toString());
                        mBannerListener.bannerDidFail(exception);
                    }
                    break;
                case SolteBexTypeInterstitial:
                    if (mInterstitialListener != null) {
                        MNGDebugLog.e(TAG, exception.toString());
                        mInterstitialListener.interstitialDidFail(exception);
                    }
                    break;
            }
        }
    }

    @Override
    public void releaseMemory() {

        // Cleared before the views are destroyed so that late SDK callbacks report nothing.
        mIsWaiting = false;

        if (mBanner != null) {
            mBanner.onDestroy();
            mBanner = null;
        }

        if (mInterstitial != null) {
            mInterstitial.onDestroy();
            mInterstitial = null;
        }
        super.releaseMemory();
    }

    private boolean isValidId() {

        boolean result;

        // All three ids must be present: both integers must differ from the sentinel, and pageId
        // must be non-null and non-empty.
        if (mFormatId == MNGConstants.VARIABLE_NOT_SET || mSiteId == MNGConstants.VARIABLE_NOT_SET || mPageId == null || mPageId.equals("")) {

            MNGDebugLog.e(TAG, "verify your ids");

            result = false;
        } else {

            result = true;
        }

        return result;
    }
}
