/*
 * Loads Google DFP banner and interstitial ads for the unit id in the "unitId" parameter and
 * reports each outcome to the superclass's banner or interstitial listener. Each create method
 * checks the id, builds the ad object, attaches an AdListener, builds a request from the user
 * preference, arms a timeout on the supplied Handler and then starts the load. A successful load,
 * a load failure and the timeout all pass through the shared mIsWaiting flag, so only the first of
 * them reports. releaseMemory clears that flag and the timer, so nothing reports after it.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.soltebex.global.MNGConstants;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public class MNGDFPAdapter extends SolteBexAdapter{
	
	/**
	 * Set true only in the constructor; the first of load, failure or timeout clears it, so an
	 * adapter instance reports at most one load outcome.
	 */
	private boolean mIsWaiting;
	private String mUnitId;
	private PublisherAdView mBanner;
	private PublisherInterstitialAd mInterstitial;
	/**
	 * The timeout runnable is posted on this Handler; cancelTimeOut nulls it along with mRunnable,
	 * so no timer can be armed again after the first cancel.
	 */
	private Handler mHandler;
	private Runnable mRunnable;
	private final String TAG = MNGDFPAdapter.class.getSimpleName();
	
	public MNGDFPAdapter(HashMap<String, String> parameters,
            			Context context, Handler handler) {
		super(parameters, context);
		mIsWaiting = true;
		mUnitId = mParameters.get("unitId");
		mHandler = handler;
		// Posted with delay mTimeOut, so onTimeOut runs on the Handler's thread.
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
		
		mBanner = new PublisherAdView(mContext);
		
		// Without a frame the standard banner size is used; otherwise the frame's width and height
		// become a custom AdSize.
		if(frame == null){
			mBanner.setAdSizes(AdSize.BANNER);
		}else{
			mBanner.setAdSizes(new AdSize(frame.getWidth(), frame.getHeight()));
		}
		
		mBanner.setAdUnitId(mUnitId);
		
		mBanner.setAdListener(new AdListener() {
			
			public void onAdLoaded() {
				if(mIsWaiting){
					mIsWaiting = false;
					cancelTimeOut();
					if (mBannerListener != null) {
						// A banner that already has a parent view is not reported again, though
						// the wait flag and timer are still cleared above.
						if(mBanner.getParent() == null){
							mBannerListener.bannerDidLoad(mBanner);
						}
					}
				}
			}
			
			public void onAdFailedToLoad(int error) {
				if(mIsWaiting){
					mIsWaiting = false;
					cancelTimeOut();
					if (mBannerListener != null) {
						MNGDebugLog.e(TAG, getErrorReason(error));
						mBannerListener.bannerDidFail( new Exception (getErrorReason(error)) );
					}
				}
			}
		}); 
		
		PublisherAdRequest.Builder adRequestBuilder = createRequest(preference);
		PublisherAdRequest adRequest = adRequestBuilder.build();
		// checkTimeoutPriority runs before mTimeOut is read for the timer, and the timer is armed
		// before loadAd so that an early callback can still cancel it.
		checkTimeoutPriority();
		scheduleTimer(mTimeOut);
		mBanner.loadAd(adRequest);
		return true;
	}

	@Override
	public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {
		if (!isValidId()){
			return false;
		}
		
		mInterstitial = new PublisherInterstitialAd(mContext);
		mInterstitial.setAdUnitId(mUnitId);
		mInterstitial.setAdListener(new AdListener(){
			public void onAdLoaded() {
				if(mIsWaiting){
					mIsWaiting = false;
					cancelTimeOut();
					if (mInterstitialListener != null) {
						mInterstitialListener.interstitialDidLoad();
					}
				}
			}
		
			// Not gated by mIsWaiting, because closing follows a show, not a load.
			public void onAdClosed() {
				if (mInterstitialListener != null) {
					mInterstitialListener.interstitialDisappear();
				}
			};
		
			public void onAdFailedToLoad(int error) {
				if(mIsWaiting){
					mIsWaiting = false;
					cancelTimeOut();
					if (mInterstitialListener != null) {
						MNGDebugLog.e(TAG, getErrorReason(error));
						mInterstitialListener.interstitialDidFail(new Exception(getErrorReason(error)));
					}
				}
			};
		});
		
		PublisherAdRequest.Builder adRequestBuilder = createRequest(preference);
		PublisherAdRequest adRequest = adRequestBuilder.build();
		checkTimeoutPriority();
		scheduleTimer(mTimeOut);
		mInterstitial.loadAd(adRequest);
		return true;
	}
	
	private PublisherAdRequest.Builder createRequest(MNGPreference preference){
		Calendar calendar;
		PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
		
		if(preference != null){
			// The age becomes an approximate birthday by going back 365 days per year: age 30
			// gives today minus 10950 days, with leap days not counted.
			if(preference.getAge() != MNGConstants.VARIABLE_NOT_SET){
				calendar = Calendar.getInstance();
				calendar.setTime( new Date() );
				calendar.add(Calendar.DATE, preference.getAge() * - 365);
				adRequestBuilder.setBirthday(calendar.getTime());
			}
			
			// A gender outside these three cases leaves the request without a gender.
			switch (preference.getGender()) {
			case MNGGenderUnknown:
				adRequestBuilder.setGender(PublisherAdRequest.GENDER_UNKNOWN);
				break;
			case MNGGenderMale:
				adRequestBuilder.setGender(PublisherAdRequest.GENDER_MALE);
				break;
			case MNGGenderFemale:
				adRequestBuilder.setGender(PublisherAdRequest.GENDER_FEMALE);
				break;
			default:
				break;
			}
			
			if(preference.getLocation() != null){
				adRequestBuilder.setLocation(preference.getLocation());
			}
		}
		return adRequestBuilder;
	}
	
	/**
	 * Acts only if no load result came first; it then reports a TimeoutException to the listener
	 * that matches mAdsType.
	 */
	private void onTimeOut(){
		if(mIsWaiting){
			mIsWaiting = false;
			Exception timeOutException = new TimeoutException();
			MNGDebugLog.e(TAG, timeOutException.toString());
			switch (mAdsType) {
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
			default:
				break;
			}
		}
	}
	
	@Override
	public void releaseMemory() {
		// Clearing the flag first makes any later SDK callback or pending timeout report nothing.
		mIsWaiting = false;
		mBanner = null;
		mInterstitial = null;
		cancelTimeOut();
		super.releaseMemory();
	}
	
	/**
	 * Removes the pending runnable and drops both references; a second call finds a null handler
	 * and does nothing.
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
	
	/**
	 * Maps the four known failure codes to text; any other code gives an empty message.
	 */
	private String getErrorReason(int errorCode){
		String errorReason = "";
		switch(errorCode){
			case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
			  errorReason = "Invalid request";
			  break;
			case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
			  break;
			case PublisherAdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
			  break;
			case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
			  break;
		}
		
		return errorReason;
	}

	@Override
	public boolean displayInterstitial() {
		// Shows only an interstitial that has finished loading; false means nothing was shown.
		if (mInterstitial != null && mInterstitial.isLoaded()) {
			mInterstitial.show();
			return true;
		}
		return false;
	}

	@Override
	public boolean isInterstitialReady() {
		if (mInterstitial != null){
			return mInterstitial.isLoaded();
		}else{
			return false;
		}
	}
	
	/**
	 * A null or empty id is logged and makes every create method return false before any ad object
	 * is built.
	 */
	private boolean isValidId(){
		if(mUnitId != null && !mUnitId.equals("")){
			return true;
		}else{
			MNGDebugLog.e(TAG, "verify your ids");
			return false;
		}
	}
	
}
