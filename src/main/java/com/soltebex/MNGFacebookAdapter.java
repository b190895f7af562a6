/*
 * Loads Facebook Audience Network banner, native and interstitial ads for the placement id in the
 * "placementId" parameter and forwards the results to the superclass listeners. The adapter is
 * itself the SDK listener for all three ad kinds, so onAdLoaded, onError and onTimeOut choose the
 * callback by mAdsType. Load, error and timeout share the mIsWaiting flag, so only the first of
 * them reports. releaseMemory destroys whichever ad objects exist and stops the timer.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public class MNGFacebookAdapter extends SolteBexAdapter implements AdListener, InterstitialAdListener {

	private boolean mIsWaiting;
	private String mFBAdId;
	private Handler mHandler;
	private Runnable mRunnable;
	private AdView mBanner;
	private NativeAd mNative;
	private InterstitialAd mInterstitial;
	/**
	 * Frame height thresholds that decide which fixed Facebook banner size is requested.
	 */
	private final int FACEBOOK_BANNER_HEIGHT90 = 90;
	private final int FACEBOOK_BANNER_HEIGHT250 = 250;
	private final String TAG = MNGFacebookAdapter.class.getSimpleName();

	public MNGFacebookAdapter(HashMap<String, String> parameters,
            Context context, Handler handler) {
		super(parameters, context);
		mIsWaiting = true;
		mFBAdId = mParameters.get("placementId");
		mHandler = handler;
		mRunnable = new Runnable() {
			
			@Override
			public void run() {
				onTimeOut();
			}
		};
	}
	
	@Override
	public boolean createBanner(MNGFrame frame, MNGPreference preference) {
		if (!isValidId()){
			return false;
		}
		AdSize adSize;
		// No frame or a height under 90 gives the 50-high banner, a height under 250 gives the
		// 90-high one, and anything else gives the 250 rectangle; for example a frame 120 high
		// gets BANNER_HEIGHT_90.
		if (frame  == null ||frame.getHeight() < FACEBOOK_BANNER_HEIGHT90){
			adSize = AdSize.BANNER_HEIGHT_50;
		}else if (frame != null && frame.getHeight() < FACEBOOK_BANNER_HEIGHT250){
			adSize = AdSize.BANNER_HEIGHT_90;
		}else{
			adSize = AdSize.RECTANGLE_HEIGHT_250;
		}
		
		mBanner = new AdView(mContext, mFBAdId, adSize);
		mBanner.setAdListener(this);
		// checkTimeoutPriority runs before mTimeOut arms the timer, and the timer is armed before
		// the load starts.
		checkTimeoutPriority();
		scheduleTimer(mTimeOut);
		mBanner.loadAd();
		
		return true;
	}
	
	@Override
	public boolean createNative(MNGPreference preference) {
		if (!isValidId()){
			return false;
		}
		
		mNative = new NativeAd(mContext, mFBAdId);
		// The native ad shares this listener with the other kinds, so the result is routed to the
		// native listener only through mAdsType.
		mNative.setAdListener(this);
		checkTimeoutPriority();
		scheduleTimer(mTimeOut);
		mNative.loadAd();
		return true;
	}
	
	@Override
	public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {
		if (!isValidId()){
			return false;
		}
		
		mInterstitial = new InterstitialAd(mContext, mFBAdId);
		mInterstitial.setAdListener(this);
		checkTimeoutPriority();
		scheduleTimer(mTimeOut);
		mInterstitial.loadAd();
		return true;
	}
	
	@Override
	public void onAdLoaded(Ad ad) {
		// Only the first result counts; clearing the flag and the timer here makes a later timeout
		// or error do nothing.
		if(mIsWaiting){
			mIsWaiting = false;
			cancelTimeOut();
			MNGNativeObject nativeObject;
			switch (mAdsType){

			case SolteBexTypeBanner:
						if (mBannerListener != null) {
							// A banner already attached to a parent view is not reported again.
							if(mBanner.getParent() == null){
								mBannerListener.bannerDidLoad(mBanner);
							}
						}
				break;
			case SolteBexTypeInterstitial:
						if (mInterstitialListener != null) {
							mInterstitialListener.interstitialDidLoad();
						}
				break;
			case SolteBexTypeNative:
				if (mNativeListener != null) {
					// The loaded NativeAd is wrapped in an MNGNativeObject before it reaches the
					// native listener.
					nativeObject = new MNGNativeObject(mNative);
					mNativeListener.nativeObjectDidLoad(nativeObject);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onError(Ad ad, AdError adError) {
		// The SDK error message is logged and sent on as an Exception, but only while the wait is
		// still open.
		if(mIsWaiting){
			mIsWaiting = false;
			cancelTimeOut();
			switch (mAdsType){
			case SolteBexTypeBanner:
						if (mBannerListener != null) {
							MNGDebugLog.e(TAG,adError.getErrorMessage());
							mBannerListener.bannerDidFail(new Exception(adError.getErrorMessage()));
						}
				break;
			case SolteBexTypeInterstitial:
						if (mInterstitialListener != null) {
							MNGDebugLog.e(TAG,adError.getErrorMessage());
							mInterstitialListener.interstitialDidFail(new Exception(adError.getErrorMessage()));
						}
				break;
			case SolteBexTypeNative:
				if (mNativeListener != null) {
					MNGDebugLog.e(TAG,adError.getErrorMessage());
					mNativeListener.nativeObjectDidFail( new Exception(adError.getErrorMessage()));
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Runs from the posted runnable; it reports a TimeoutException only if neither load nor error
	 * came first.
	 */
	private void onTimeOut(){
		if(mIsWaiting){
			mIsWaiting = false;
			Exception timeOutException = new TimeoutException();
			MNGDebugLog.e(TAG, timeOutException.toString());
			switch (mAdsType){
			case SolteBexTypeBanner:
				if(mBannerListener != null){
					mBannerListener.bannerDidFail(timeOutException);
				}
				break;
			case SolteBexTypeInterstitial:
				if(mInterstitialListener != null){
					mInterstitialListener.interstitialDidFail(timeOutException);
				}
				break;
			case SolteBexTypeNative:
				if(mNativeListener != null){
					mNativeListener.nativeObjectDidFail(timeOutException);
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void releaseMemory() {
		// Clearing the flag first keeps late SDK callbacks or a pending timeout from reporting
		// after release.
		mIsWaiting = false;
		if (mBanner != null){
			mBanner.destroy();
			mBanner = null;
		}
		if(mInterstitial != null){
			mInterstitial.destroy();
			mInterstitial = null;
		}
		if(mNative != null){
			// The native ad's registered view is unregistered before the ad is destroyed.
			mNative.unregisterView();
			mNative.destroy();
			mNative = null;
		}
		cancelTimeOut();
		super.releaseMemory();
	}
	
	/**
	 * Removes the pending runnable and drops both references; after this, scheduleTimer finds no
	 * handler and arms nothing.
	 */
	private void cancelTimeOut(){
		if(mHandler != null){
			mHandler.removeCallbacks(mRunnable);
			mHandler = null;
			mRunnable = null;
		}
	}
	
	private void scheduleTimer(int timeOut){
		if(mHandler != null){
			mHandler.postDelayed(mRunnable, timeOut);
		}
	}
	
	@Override
	public boolean displayInterstitial() {
		if (mInterstitial != null && mInterstitial.isAdLoaded()) {
			mInterstitial.show();
			return true;
		}
		return false;
	}

	@Override
	public boolean isInterstitialReady() {
		if (mInterstitial != null){
			return mInterstitial.isAdLoaded();
		}else{
			return false;
		}
	}
	
	/**
	 * Clicks and interstitial display are not forwarded to any listener.
	 */
	@Override
	public void onAdClicked(Ad ad) {
	
	}
	
	@Override
	public void onInterstitialDisplayed(Ad ad) {
		
	}

	/**
	 * Not gated by mIsWaiting, because dismissal follows a show, not a load.
	 */
	@Override
	public void onInterstitialDismissed(Ad ad) {
		if(mInterstitialListener != null){
			mInterstitialListener.interstitialDisappear();
		}
	}
	
	private boolean isValidId(){
		if(mFBAdId != null && !mFBAdId.equals("")){
			return true;
		}else{
			MNGDebugLog.e(TAG, "verify your ids");
			return false;
		}
	}
}
