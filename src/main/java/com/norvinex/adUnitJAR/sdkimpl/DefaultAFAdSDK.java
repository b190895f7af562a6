/*
 * Runs an ad SDK on Android. prepare enables the configured features, and init reloads persisted
 * state and starts a worker thread that derives a device ID, builds the payload URL and starts a
 * library-init task; the ad unit payload is then downloaded, and downloaded again on a timer
 * driven by its ttl. Modal and in-stream requests are answered by matching payload ads, applying
 * capping limits and dropping ads for packages already installed; requests made before ads load
 * wait in a queue that is drained after each successful download. A modal display needs the ad's
 * images, so ads wait in adsWaitingOnImage until the image listeners fire. Events, app installs,
 * capping counters and missed opportunities are serialized to private files and sent by executors
 * that onStart starts and onStop stops, with many methods and the inner tasks synchronizing on the
 * SDK instance to guard the shared lists and flags.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norvinex.adUnitJAR.adUnit.AFAdRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequestEvents;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.adUnit.AdUnit;
import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.display.AFSashimiView;
import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.display.AFUraMakiView;
import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.exceptions.AFAdDownloadCancelledException;
import com.norvinex.adUnitJAR.exceptions.AFAdMaxDownloadRetriesExceedException;
import com.norvinex.adUnitJAR.exceptions.AFNoAdException;
import com.norvinex.adUnitJAR.exceptions.AFNoInternetException;
import com.norvinex.adUnitJAR.exceptions.AfAdRequestBadCallException;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.utils.AFAdSDKMsgs;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.adUnitJAR.utils.AFURL;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_AdvertisingIdClient;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.tools.af_Network;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the public API, the class implements three callback interfaces, so the download tasks,
 * the lib-init task and the ad views it hands itself to can call straight back into this instance.
 */
public class DefaultAFAdSDK implements 	AFAdSDK, 
										AFAdSDKDownloadEvents,
										AFAdSDKPrivateDownloadEvents,
										AFAdSDKPrivateAdDisplayEvents {
	
	private static final String CLASS_TAG 	= "AFAdSDK.DefaultAFAdSDK";
	
	
	/**
	 * Default feature set. prepare reads this list only while running its body, so setFeatures
	 * only changes behaviour when called before the first prepare or before a debug-mode reset
	 * runs prepare again.
	 */
	private List<AFAdSDKFeature> 			mFeatures = Arrays.asList(AFAdSDKFeature.AFSDKFeatureEngage, AFAdSDKFeature.AFSDKFeatureMonetization);
	/**
	 * Used for preferences, private files and system services. Queued modal requests are displayed
	 * with this context, and attemptModalAdDisplay casts it to Activity, so it must be an Activity
	 * whenever queued requests can be drained.
	 */
	private Context 						mContext;
	
	private String 							apiKey;
	private String 							apiSecret;
	
	/**
	 * Single delegate; each notification in this class goes to it first when it is set, and then
	 * to every entry of adEventsDelegateList.
	 */
	private AFAdSDKEventsDelegate			adEventsDelegate;
	private ArrayList<AFAdSDKEventsDelegate> adEventsDelegateList;
	
	/**
	 * Latest parsed payload. It is replaced wholesale on each successful download and read by
	 * matching, capping and the download-retry logic.
	 */
	private AdUnit							adUnit;
	/**
	 * Modal requests made before the SDK is initialized with ads loaded. It is a
	 * ConcurrentLinkedQueue, so requestModalAd can add to it without the instance lock while
	 * onDownloadSuccess drains it.
	 */
	private Queue<AFAdRequest> 				adRequestQueue;
	/**
	 * Synchronized, so a reader on another thread sees the payload written by setAdUnit.
	 */
	public synchronized AdUnit getAdUnit() {
		return adUnit;
	}

	/**
	 * Stores the payload and derives the load state from it. A non-empty ad list sets areAdsLoaded
	 * and fires onAdsLoaded, an empty list leaves the flag as it was, and a null list clears it.
	 * Every non-null payload moves currentDownloadInterval into previousDownloadInterval and takes
	 * the payload ttl, which onDownloadTaskEnd uses to schedule the next download. A null payload
	 * only replaces the field.
	 */
	private synchronized AFAdSDK setAdUnit( AdUnit payload ) {

		adUnit = payload;
		
		if( adUnit != null ) {

			List<Ad> ads = adUnit.getAds();
			if( ads != null ) {
				af_Log.d( CLASS_TAG, 
						  String.format( AFAdSDKMsgs.AFSDKGenericVarValueAsString.getDescription(), 
								  		 "downloadJSonStr", 
								  		 AFUtils.asJSonStr( payload ) ) );

				int nAds = adUnit.getAds().size(); 
				af_Log.d( CLASS_TAG,
						  String.format( AFAdSDKMsgs.AFSDKMsgNumberOfAds.getDescription(), nAds ) );
				
				if( nAds > 0 ) {
					areAdsLoaded = true;
					if( adEventsDelegate != null ) {
						adEventsDelegate.onAdsLoaded();
					}
					for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
						curDelegate.onAdsLoaded();
					}
					if( jniFeaturesEnabled ) {
						afadunitnative.onSdkEvent( 1 );
					}
				}
			}
			else {
				areAdsLoaded = false;
				af_Log.d( CLASS_TAG, AFAdSDKMsgs.AFSDKMsgJSONParseResultedInNullObject.getDescription() ); 
			}

			// Example: the first payload carries a ttl of 300, so previous becomes 10, current
			// becomes 300, and the next download after a success is scheduled 300 s later.
			previousDownloadInterval = currentDownloadInterval;
			currentDownloadInterval = adUnit.getTtl();
		}
		
		return this;
	}
	
	/**
	 * Interval in seconds used until a payload supplies its own ttl.
	 */
	private final static int 				DEFAULT_ADUNIT_TTL_SECONDS	= 10;
	
	/**
	 * Failed downloads tolerated in a row. Once nAdDownloadFailedTries goes past this,
	 * onDownloadFailure throws and onDownloadTaskEnd stops scheduling downloads.
	 */
	private final static int				DOWNLOAD_MAX_FAILED_RETRIES = 10;
	/**
	 * Delay in seconds before each retry after a failure, used in place of the payload ttl.
	 */
	private final static int				DOWNLOAD_RETRY_INTERVAL_SECONDS = 5;
	
	/**
	 * Consecutive failed downloads. onDownloadSuccess resets it only when a payload ended up
	 * stored.
	 */
	private int 							nAdDownloadFailedTries		= 0;
	private long 							lastDownloadStartTime;
	/**
	 * Built once by the init thread from generateURL and reused for every download. Later changes
	 * such as debug mode reach it only through a reset that runs init again.
	 */
	private String 							downloadURL;
	/**
	 * Timer holding the next scheduled download. Each schedule cancels the previous timer, so only
	 * one download is pending at a time.
	 */
	private Timer 							mAdUnitDownloadTimer;

	
	/**
	 * Filled by the init thread with the advertising ID or with getDeviceUUID. It is read by
	 * generateURL, insertDeviceValues and the install callback.
	 */
	private String							mDeviceUUID 				= "";
	
	/**
	 * Opaque value kept for extGetUserValue and extSetUserValue; nothing else in this class reads
	 * it.
	 */
	private String 							mExtUserValue 				= "";
	
	private long 							previousDownloadInterval  	= DEFAULT_ADUNIT_TTL_SECONDS;
	/**
	 * Seconds until the next download after a success; setAdUnit overwrites it with each payload
	 * ttl.
	 */
	private long 							currentDownloadInterval		= DEFAULT_ADUNIT_TTL_SECONDS;
	
	/**
	 * Lets prepare run its body only once. Only a debug-mode reset clears it.
	 */
	private boolean 						isPrepared					= false;
	/**
	 * isInitialized becomes true on lib-init success. isLibInitCompleted is set after either a
	 * success or a failure, which lets onNetworkConnectivityChange tell a finished failed attempt
	 * from one still running.
	 */
	private boolean 						isInitialized 				= false;
	private boolean 						isLibInitCompleted 			= false;
	/**
	 * True once a payload with at least one ad has been stored. The second download failure in a
	 * row clears it.
	 */
	private boolean 						areAdsLoaded 				= false;
	/**
	 * When set, SDK events are also passed to afadunitnative.onSdkEvent.
	 */
	private boolean 						jniFeaturesEnabled 			= false;
	
	// ===========
	// Monetization
	// ===========
	private final static int 	GLOBAL_MISSED_OPPORTUNITY_SECONDS = 10;
	/**
	 * One-shot timer. If it fires before an ad opportunity succeeds, a global missed opportunity
	 * is flagged for this session.
	 */
	private Timer	mGlobalMissedOpportunityTimer;
	
	/**
	 * Makes the dictionary task run only once per SDK instance, on the first onStart.
	 */
	private boolean mTextStringsRequested = false;
	
	/**
	 * Number of onStart calls not yet matched by onStop. The start and stop work runs only on the
	 * transitions between zero and one.
	 */
	private int 							mCallers 									= 0;
	private boolean 						mEngagementEnabled 							= false;
	private boolean 						mMonetizationEnabled 						= false;
	private boolean  						isDebugModeEnabled 							= false;		
	private boolean  						isVerboseLoggingEnabled 					= false;
	
	/**
	 * Modal and in-stream ads taken from the latest payload in onDownloadSuccess.
	 */
	private Queue<Ad>  						modalAds;
	private Queue<Ad> 						inStreamAds;

	/**
	 * Candidates that already passed matching, capping and installed-app filtering. They are taken
	 * in order and the queue is refilled only once it is empty.
	 */
	private Queue<Ad> 						matchingModalAds;
	private Queue<Ad>				 		matchingInStreamAds;
	
	/**
	 * One image request per advertised app, keyed by the app id as a decimal string and shared by
	 * every ad of that app.
	 */
	private Map<String, AFImageRequest> 	imageRequests;
	/**
	 * Ads whose display waits on images; the image listeners take them out again.
	 * processPendingAdRequestsInQueue starts nothing new while this list is non-empty.
	 */
	private List<Ad>				 		adsWaitingOnImage;
	/**
	 * In-stream ads whose assets reached a view. Their images stay cached until releaseSashimiView
	 * removes them.
	 */
	private List<Ad>				 		displayedInStreamAds;
	/**
	 * In-stream views handed out and not yet released. Image results are routed to them by app id.
	 */
	private List<AFAdSDKSashimiView> 		activeSashimiViews;
	
	/**
	 * Set before the UI thread builds a modal view and cleared by onModalAdFinished. While it is
	 * set, attemptModalAdDisplay refuses a second modal.
	 */
	private boolean 						isModalAdDisplayingNow 						= false;
	private AFSushiView 						mModalSushiView 							= null;
	private AFUraMakiView 					mModalUraMakiView 							= null;
	/**
	 * Set the first time in-stream ads arrive, so onInStreamAdAvailable fires once per instance.
	 */
	private boolean 						areInStreamAdsAvailable 					= false;
	
	/**
	 * Events move from mPendingEvents into mSendingEvents in batches, and a batch stays there
	 * until the server acknowledges it. mIsSendingEventsNow keeps a second send task from starting
	 * while one runs.
	 */
	private List<TrackedEvent>				mPendingEvents;
	private List<TrackedEvent>				mSendingEvents;
	private boolean 						mIsSendingEventsNow 		= false;
	
	/**
	 * An install stays pending until its package is found installed, is sending while the callback
	 * is in flight, and is then reported; a reported package is not tracked again.
	 */
	private List<TrackedAppInstall>			mPendingAppInstalls;
	private List<TrackedAppInstall>			mSendingAppInstalls;
	private List<TrackedAppInstall>			mReportedAppInstalls;
	private boolean 						mIsSendingAppInstalls 		= false;

	/**
	 * When false, both capping and installed-app filtering are skipped.
	 */
	private boolean 						mIsCappingEnabled 							= true;
	/**
	 * Daily counters per format and per app, and all-time counters per campaign, persisted
	 * together in capping.ser.
	 */
	private DailyCappingData				mDailyCappingData;
	private AllTimeCappingData				mAllTimeCappingData;
	
	/**
	 * Gates only handleMissedOpportunitiesWithResult. Granular reports from applyCapping go
	 * through addMissedOpportunityForType whenever capping itself runs.
	 */
	private boolean 						mAreMissedOpportunitiesTracked 				= true;
	/**
	 * Set once the global missed opportunity has been flagged this session; onStop clears it.
	 */
	private boolean 						mGlobalMissedOpportunityReported			= false;
	/**
	 * Set when onStop cancels a running global timer, so that the next onStart restarts it.
	 */
	private boolean 						mGlobalMissedOpportunityTimerSuspended		= false;
	/**
	 * Persisted missed-opportunity state: the pending and sending lists, the global flag, the last
	 * reported type per campaign, and the server's re-enable time.
	 */
	private MissedOpportunitiesData 		mMissedOpportunitiesData;
	private boolean 						mIsSendingMissedOpportunitiesNow = false;
	
	/**
	 * Contexts registered by activities, keyed by their simple class name.
	 */
	private Map<String, Context> m_appContexts;
	
	// ===========
	// AFAdSDK
	// ===========
	
	private final static int ADEVENTS_PUBLISH_INTERVAL_SECONDS 	= 15;
	/**
	 * Period in seconds of the install verifier; the events publisher runs every 15 s.
	 */
	private final static int APPINSTALLS_VERIFY_INTERVAL_SECONDS = 45;
	/**
	 * Largest number of events moved into one send batch.
	 */
	private final static int MAX_EVENTS_PER_PAYLOAD 			= 30;
	/**
	 * Largest number of granular missed opportunities moved into one send batch.
	 */
	private final static int MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD = 10;
	
	/**
	 * Both executors are created in onStart and shut down and nulled in onStop.
	 */
	private ScheduledExecutorService mEventsPublisher;
	private ScheduledExecutorService mAppInstallsVerifier;
	
	/**
	 * Only creates empty collections and data objects, so every method can run before init.
	 * modalAds, inStreamAds and the context stay null until a download or init fills them.
	 */
	public DefaultAFAdSDK() {
		af_Log.v(CLASS_TAG, "SDK version 2.2.0 build 5425912");
		
		adEventsDelegateList = new ArrayList<AFAdSDKEventsDelegate>();
		adRequestQueue	 			= new ConcurrentLinkedQueue<AFAdRequest>();
		matchingModalAds 			= new ConcurrentLinkedQueue<Ad>();
		matchingInStreamAds 		= new ConcurrentLinkedQueue<Ad>();
		
		imageRequests				= new HashMap<String, AFImageRequest>();
		adsWaitingOnImage			= new ArrayList<Ad>();
		displayedInStreamAds 		= new ArrayList<Ad>();
		activeSashimiViews			= new ArrayList<AFAdSDKSashimiView>();
		
		mPendingEvents				= new ArrayList<TrackedEvent>();
		mSendingEvents				= new ArrayList<TrackedEvent>();
		
		mPendingAppInstalls			= new ArrayList<TrackedAppInstall>();
		mSendingAppInstalls			= new ArrayList<TrackedAppInstall>();
		mReportedAppInstalls		= new ArrayList<TrackedAppInstall>();
		
		mDailyCappingData			= new DailyCappingData();
		mAllTimeCappingData			= new AllTimeCappingData();
		
		mMissedOpportunitiesData	= new MissedOpportunitiesData();
		
		m_appContexts = new HashMap<String, Context>();
		
	}
	
	/**
	 * Empty until the init thread has set it.
	 */
	public String getDeviceID() {
		return mDeviceUUID;
	}
	
	@Override
	public String getAPIKey() {
		return this.apiKey;
	}
	
	/**
	 * Read by prepare and generateURL. Set it before prepare so that the payload URL and the
	 * notification manager carry it.
	 */
	@Override
	public AFAdSDK setAPIKey( String apiKey ) {
		
		this.apiKey = apiKey;

		return this;
	}
	
	@Override
	public AFAdSDK setAPISecret( String apiSecret ) {
		this.apiSecret = apiSecret;
		
		return this;
	}

	@Override
	public String getAPISecret() {
		return this.apiSecret;
	}
	
	@Override
	public boolean isDebugModeEnabled() {
		return this.isDebugModeEnabled;
	}
	
	/**
	 * Synchronized, so the reset below cannot interleave with other synchronized calls. Debug mode
	 * switches capping, missed-opportunity tracking and verbose logging together.
	 */
	@Override
	public AFAdSDK setDebugModeEnabled( boolean use ) {
		
		synchronized( this ) {
			
			boolean bWasEnabled = this.isDebugModeEnabled;
			
			this.isDebugModeEnabled = use;
			
			// disable capping and missed opportunity tracking in debug mode
			this.mIsCappingEnabled = !this.isDebugModeEnabled;
			this.mAreMissedOpportunitiesTracked = !this.isDebugModeEnabled;
			
			// debug mode also drives verbose logging
			af_Log.m_logDebugMessages = this.isVerboseLoggingEnabled = this.isDebugModeEnabled;
			
			// If debug mode changes, refetch ads. 
			if( bWasEnabled != this.isDebugModeEnabled ) {
				// The reset only happens after a completed prepare with ads loaded; in any other
				// state, the next init picks up the new mode in its URL. Clearing the flags and
				// replacing the queues lets prepare run its body again, and queued requests and
				// unserved matches are dropped.
				if( this.isPrepared && this.areAdsLoaded ) {
					Context c = this.mContext;
					af_Log.d( CLASS_TAG, "reset SDK, debug mode enabled: " + this.isDebugModeEnabled );
					this.isPrepared = false;
					this.isInitialized = false;
					this.isLibInitCompleted = false;
					this.areAdsLoaded = false;
					this.adRequestQueue = new ConcurrentLinkedQueue<AFAdRequest>();
					this.matchingModalAds = new ConcurrentLinkedQueue<Ad>();
					this.matchingInStreamAds = new ConcurrentLinkedQueue<Ad>();
					// prepare sets up the features again and, with monetization, runs init, which
					// reloads the persisted files and builds a new download URL carrying the
					// changed debug value.
					prepare( c );
				}
			}
			
			return this;
		}
	}
	
	/**
	 * Sets verbose logging on its own; any later setDebugModeEnabled call overwrites it.
	 */
	@Override
	public AFAdSDK setVerboseLoggingEnabled( boolean use ) {
		this.isVerboseLoggingEnabled = use;
		af_Log.m_logDebugMessages = use;
		return this;
	}
	
	@Override
	public boolean isVerboseLoggingEnabled( ) {
		return this.isVerboseLoggingEnabled;
	}
	
	/**
	 * Replaces the list that prepare iterates. It has no effect once prepare has run its body.
	 */
	@Override
	public AFAdSDK setFeatures( List<AFAdSDKFeature> features ) {
		this.mFeatures = features;
		
		return this;
		
	}
	
	@Override
	public AFAdSDKEventsDelegate getEventsDelegate() {
		return adEventsDelegate;
	}
	
	@Override
	public AFAdSDK setEventsDelegate( AFAdSDKEventsDelegate theDelegate ) {
		adEventsDelegate = theDelegate;
		
		return this;
	}
	
	public List<AFAdSDKEventsDelegate> getEventsDelegateList() {
		return adEventsDelegateList;
	}
	
	/**
	 * Duplicates are detected with contains, so a delegate equal to one already listed is not
	 * added twice. Any exception is swallowed.
	 */
	@Override
	public AFAdSDK addEventsDelegate( AFAdSDKEventsDelegate theDelegate ) {

		try {
			if( !adEventsDelegateList.contains( theDelegate ) ) {
				adEventsDelegateList.add( theDelegate );
			}
		}
		catch( Exception e ) {
			// eat exception
		}
		
		return this;
	}
	
	/**
	 * Removes one occurrence if present; any exception is swallowed.
	 */
	@Override
	public void removeEventsDelegate( AFAdSDKEventsDelegate theDelegate ) {

		try {
			if( adEventsDelegateList.contains( theDelegate ) ) {
				adEventsDelegateList.remove( theDelegate );
			}
		}
		catch( Exception e ) {
			// eat exception
		}
	}
	
	@Override
	public String getSDKVersion() {
		return "2.2.0";
	}
    
	public String getSDKBuild() {
		return "5425912";
	}
	
	@Override
	public boolean isInitialized() {
	
		return this.isInitialized;
	}
	
	/**
	 * onLibInitTaskSuccess calls this while holding the instance lock, so the delegates run with
	 * the SDK locked.
	 */
	private void setInitialized() {

		this.isInitialized = true;
		if( adEventsDelegate != null ) {
			adEventsDelegate.onAdUnitInitialized();
		}
		for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
			curDelegate.onAdUnitInitialized();
		}
		if( jniFeaturesEnabled ) {
			afadunitnative.onSdkEvent( 2 );
		}
		
	}
	
	/**
	 * Fallback device ID, used when the advertising ID cannot be read. An ID stored in the
	 * kanji_device_id preferences wins. Otherwise a name-based UUID is derived from ANDROID_ID, or
	 * a random one is used, and the result is saved so later runs return the same value.
	 */
	private String getDeviceUUID() {

		// get stored UUID
		SharedPreferences prefs = this.mContext.getSharedPreferences( "kanji_device_id", Context.MODE_PRIVATE );
		String id = prefs.getString ( "device_id_str" , null );
        // Kept only if the UTF-8 encoding step throws; every other path overwrites it.
        UUID uuid = UUID.randomUUID();
        
        if( id != null ) {
        	af_Log.v( CLASS_TAG, "Device ID: read from preferences" );
            uuid = UUID.fromString(id);
        }
        else {
        	// use Settings.Secure.ANDROID_ID
        	String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        	af_Log.v( CLASS_TAG, "Device ID: ANDROID_ID=" + androidId );

        	try {
            	// One fixed ANDROID_ID value is handled like a missing ID and falls back to a
            	// random UUID.
            	if( androidId != null && 
            		!"9774d56d682e549c".equals( androidId ) ) {
            		af_Log.v( CLASS_TAG, "Device ID: use ANDROID_ID" );
                    // nameUUIDFromBytes hashes the bytes into a version 3 UUID, so the same
                    // ANDROID_ID always yields the same ID.
                    uuid = UUID.nameUUIDFromBytes( androidId.getBytes( "utf8" ) );
            	}
            	else {
            		af_Log.v( CLASS_TAG, "Device ID: use random number" );
					uuid = UUID.randomUUID();
			   	}
        	} catch (UnsupportedEncodingException e) {	// eat exception
        	}
        	
        	// commit writes synchronously on the init thread, so the ID is stored before the
        	// download URL is built.
        	prefs.edit().putString( "device_id_str", uuid.toString() ).commit();
        }
        
        return uuid.toString();
	}
	
	/**
	 * Builds the payload URL. It probes locale, screen, connectivity and operator, then fills the
	 * placeholders of the AFURL instance. All probes share one try block, so a failure keeps the
	 * defaults for every value not yet set.
	 */
	public String generateURL() {
		String strDeviceLang = "";
		String strDensity = "ldpi";
		String strDeviceType = "phone";
		String strOperatorName = "";
		String strNetworkType = "";
		String strNetworkSubType = "";
		String strNetworkIsRoaming = "0";

		try {
			Locale l = this.mContext.getResources().getConfiguration().locale;
			strDeviceLang = l.getLanguage();
			
			
			WindowManager wm = (WindowManager)( this.mContext.getSystemService( Context.WINDOW_SERVICE ) );
			if( wm != null ) {
				Display display = wm.getDefaultDisplay();
				if( display != null ) {
					
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics( dm );
					
					// Densities outside this list keep the "ldpi" default.
					switch( dm.densityDpi ) {
						case DisplayMetrics.DENSITY_LOW:
							strDensity = "ldpi";
							break;
							
						case DisplayMetrics.DENSITY_MEDIUM:
							strDensity = "mdpi";
							break;
							
						case DisplayMetrics.DENSITY_TV:
							strDensity = "tv";
							break;
							
						case DisplayMetrics.DENSITY_HIGH:
							strDensity = "hdpi";
							break;
							
						case DisplayMetrics.DENSITY_XHIGH:
							strDensity = "xhdpi";
							break;

						case DisplayMetrics.DENSITY_400:
							strDensity = "400";
							break;

						case DisplayMetrics.DENSITY_XXHIGH:
							strDensity = "xxhdpi";
							break;
							
						case DisplayMetrics.DENSITY_XXXHIGH:
							strDensity = "xxxhdpi";
							break;
					}
					
					// Screen diagonal in inches from pixel size and physical dpi. Example:
					// 1200×1920 px at 213 dpi gives 5.63 in by 9.01 in and a diagonal of about
					// 10.6, so the device reports "tablet" when AFUtils allows landscape ads.
					// 1080×1920 px at 420 dpi gives about 5.2 and stays "phone".
					double x = Math.pow( dm.widthPixels / dm.xdpi, 2 );
					double y = Math.pow( dm.heightPixels / dm.ydpi, 2 );
					Double fInches = Math.sqrt( x + y );
					if( fInches >= 6.5 &&
						AFUtils.areLandscapeAdsAllowed() ) {
						strDeviceType = "tablet";
					}
				}
			}
			
			/* network info */
			ConnectivityManager connectivityManager = (ConnectivityManager)( this.mContext.getSystemService( Context.CONNECTIVITY_SERVICE ) );
			// getAllNetworkInfo lists every known network, connected or not, and each loop below
			// keeps the last connected match it finds.
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			
			// bluetooth - check this first
			int i;
			// The loops run Bluetooth, then mobile, then Wi-Fi, and each overwrites the earlier
			// result. A connected Wi-Fi or WiMAX network therefore wins over mobile, which wins
			// over Bluetooth.
			for( i = 0; i < networkInfo.length; i++ ) {
				if( networkInfo[i].getType() == ConnectivityManager.TYPE_BLUETOOTH &&
					networkInfo[i].isConnected() ) {
					strNetworkType = networkInfo[i].getTypeName();
					strNetworkSubType = networkInfo[i].getSubtypeName();
					if( networkInfo[i].isRoaming() ) {
						strNetworkIsRoaming = "1";
					}
					else {
						strNetworkIsRoaming = "0";
					}
				}
			}
			
			// check mobile
			for( i = 0; i < networkInfo.length; i++ ) {
				
				int nType = networkInfo[i].getType();
				boolean bCheck = 
					( nType == ConnectivityManager.TYPE_MOBILE ) 		||
					( nType == ConnectivityManager.TYPE_MOBILE_DUN ) 	||
					( nType == ConnectivityManager.TYPE_MOBILE_HIPRI ) 	||
					( nType == ConnectivityManager.TYPE_MOBILE_MMS ) 	||
					( nType == ConnectivityManager.TYPE_MOBILE_SUPL );
					
				if( bCheck && networkInfo[i].isConnected() ) {
					strNetworkType = networkInfo[i].getTypeName();
					strNetworkSubType = networkInfo[i].getSubtypeName();
					if( networkInfo[i].isRoaming() ) {
						strNetworkIsRoaming = "1";
					}
					else {
						strNetworkIsRoaming = "0";
					}
				}
			}
			
			// check wifi
			for( i = 0; i < networkInfo.length; i++ ) {
				
				int nType = networkInfo[i].getType();
				boolean bCheck = 
					( nType == ConnectivityManager.TYPE_WIFI ) 	||
					( nType == ConnectivityManager.TYPE_WIMAX );
					
				if( bCheck && networkInfo[i].isConnected() ) {
					strNetworkType = networkInfo[i].getTypeName();
					strNetworkSubType = networkInfo[i].getSubtypeName();
					if( networkInfo[i].isRoaming() ) {
						strNetworkIsRoaming = "1";
					}
					else {
						strNetworkIsRoaming = "0";
					}
				}
			}

			// Read last. A missing telephony service throws into the catch after the network
			// values are already set.
			TelephonyManager telephonyManager = (TelephonyManager) this.mContext.getSystemService( Context.TELEPHONY_SERVICE );
			strOperatorName = telephonyManager.getNetworkOperatorName();
			
			
			
		}
		catch( Exception e ) {
			// eat exception
		}

		// Every placeholder is replaced on the instance returned by getInstance before generateURL
		// assembles the final string.
		AFURL afUrl = AFURL.getInstance();
		afUrl.replaceParam( "[SDK_TOKEN]", 			this.getAPIKey() );
        afUrl.replaceParam( "[SDK_VERSION]", 		"2.2.0" );
        afUrl.replaceParam( "[APP_VERSION]", 		"2.0" );
        afUrl.replaceParam( "[ADUNIT_VERSION]", 	"1.0" );
        // Sends "1" while debug mode is on; changing the mode later reaches the stored URL only
        // through the reset in setDebugModeEnabled.
        afUrl.replaceParam( "[ADUNIT_DEBUG]", 		this.isDebugModeEnabled ? "1" : "0" );
        afUrl.replaceParam( "[DEVICE_LANG]", 		strDeviceLang );
        afUrl.replaceParam( "[DEVICE_DATE]", 		new SimpleDateFormat( "yyyy-MM-dd", Locale.US ).format( new Date() ) );
        afUrl.replaceParam( "[DEVICE_BRAND]", 		Build.MANUFACTURER );
        afUrl.replaceParam( "[DEVICE_ID_MODEL]", 	Build.MODEL );
        afUrl.replaceParam( "[DEVICE_SCREEN_DENSITY]", strDensity );
        afUrl.replaceParam( "[DEVICE_TYPE]", 		strDeviceType );
        
        // Device ID from the init thread; the flag that follows is fixed at "0".
        afUrl.replaceParam( "[DEVICE_ID]", 			mDeviceUUID );
        afUrl.replaceParam( "[DEVICE_ID_IS_ADVERTISER_ID]", "0" );
        
        afUrl.replaceParam( "[DEVICE_OS]", 			Build.VERSION.RELEASE );
        
        afUrl.replaceParam( "[NETWORK_PROVIDER]", strOperatorName );
        
        afUrl.replaceParam( "[NETWORK_TYPE]", strNetworkType );
        afUrl.replaceParam( "[NEWORK_SUBTYPE]", strNetworkSubType );
        afUrl.replaceParam( "[NETWORK_IS_ROAMING]", strNetworkIsRoaming );
        
        return afUrl.generateURL();
	}
	
	/**
	 * Sets the context and reloads events, capping and missed opportunities on the calling thread.
	 * It then moves the slow work (advertising ID, URL and lib-init task) to a new thread. prepare
	 * calls it, and onNetworkConnectivityChange calls it again after a failed lib init.
	 */
	private void init( Context c ) {

		this.mContext				= c;

		loadEvents();
		loadCapping();
		loadMissedOpportunities();
		
		final DefaultAFAdSDK sdk = this;
		Thread initThread = new Thread( new Runnable() {
		
			@Override
			public void run() {

				// Gives this worker thread a Looper, so Looper.myLooper() below returns it.
				Looper.prepare();
				
		        // 
		        // compute device ID
		        // using advertising id if available
		        //
				try {
					// Any exception from the advertising ID lookup falls back to the stored,
					// ANDROID_ID-based or random ID from getDeviceUUID.
					af_AdvertisingIdClient.AdInfo adInfo = af_AdvertisingIdClient.getAdvertisingIdInfo( mContext );
					mDeviceUUID = adInfo.getId();
				}
				catch( Exception e ) {
					af_Log.v( CLASS_TAG, "Exception using af_AdvertisingIdClient: " + e.toString() );
					mDeviceUUID = getDeviceUUID();
				}

				// generate URL
				//
        		downloadURL = generateURL();
        		
				af_Log.d( CLASS_TAG, AFAdSDKMsgs.AFSDKMsgInitializingAdUnitLib.getDescription() + " from " + downloadURL );
				
				// Hands the SDK to the task as the receiver of the lib-init callbacks it
				// implements. Downloads start only from onLibInitTaskSuccess.
				new AFNetwork.LibInitAsyncTask( sdk, mContext ).execute( downloadURL );
				
				// the task answers on the main thread: the loop ends once what is queued here is handled
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
			
		});
		
		// start the thread
		//
		initThread.start();
	}
	
	/**
	 * Reference-counted start: only the first active caller does the work. That work starts
	 * network monitoring, resumes notifications and modal views, dismisses a modal left over as
	 * showing, starts the publishers and restarts a suspended global timer.
	 */
	@Override
	public void onStart( Context c ) {

		synchronized( this ) {
			
			if( mCallers == 0 ) {
				af_Log.d( CLASS_TAG, "start" );
		        
		        if( c != null ) {
		        	// Network monitoring gets the application context rather than the caller's
		        	// context.
		        	AFNetwork.onStart( c.getApplicationContext(), this );
		        }
		        
		        if( mEngagementEnabled ) {
			        af_NotificationsManager.resume( c );
		        }
				
				// A modal still flagged as showing is dismissed with onAdDismissed(false) before
				// the views are resumed below.
				if( this.isModalAdDisplayingNow() ) {
					if( mModalSushiView != null ) {
						mModalSushiView.onAdDismissed( false );
					}
					if( mModalUraMakiView != null ) {
						mModalUraMakiView.onAdDismissed( false );
					}
				}
		        
		        // Both executors fire at once and then periodically: events and missed
		        // opportunities every 15 s, install checks every 45 s. New executors are needed
		        // because onStop shuts the previous ones down.
		        mEventsPublisher = Executors.newSingleThreadScheduledExecutor();
		        mEventsPublisher.scheduleAtFixedRate( new Runnable() {
		        	public void run() {
		        		publishEvents();
		        		publishMissedOpportunities();
		        	}
		        }, 0, ADEVENTS_PUBLISH_INTERVAL_SECONDS, TimeUnit.SECONDS );	

	        	mAppInstallsVerifier = Executors.newSingleThreadScheduledExecutor();
	        	mAppInstallsVerifier.scheduleAtFixedRate( new Runnable() {
	        		public void run() {
	        			verifyAppInstalls();
	        		}
	        	}, 0, APPINSTALLS_VERIFY_INTERVAL_SECONDS, TimeUnit.SECONDS );
	        	
	        	// The suspended timer restarts with a full 10 s window, not with the time left
	        	// when onStop cancelled it.
	        	if(  mGlobalMissedOpportunityTimerSuspended ) {
	        		mGlobalMissedOpportunityTimerSuspended = false;
					if( mGlobalMissedOpportunityTimer != null ) {
						mGlobalMissedOpportunityTimer.cancel();
					}
					af_Log.d( CLASS_TAG, "resume global missed opportunity timer" );
					mGlobalMissedOpportunityTimer = new Timer();
					mGlobalMissedOpportunityTimer.schedule( new GlobalMissedOpportunityTimerTask(), 
															GLOBAL_MISSED_OPPORTUNITY_SECONDS * 1000 );
	        	}
		        
				if (mModalSushiView != null) {
					mModalSushiView.resume();
				}
				if (mModalUraMakiView != null) {
					mModalUraMakiView.resume();
				}
				
				if( !mTextStringsRequested ) {
					mTextStringsRequested = true;
					// The dictionary task reads the locale from the context passed here, not from
					// mContext.
					new getTextStringsTask( c ).execute();
				}
			}
			
			// Counted for every call, nested ones included, so onStop must be called the same
			// number of times before the stop work runs.
			++mCallers;
		}
	}
	
	/**
	 * Counterpart of onStart; the counter never goes below zero.
	 */
	@Override
	public void onStop() {

		synchronized( this ) {
			if( mCallers > 0 ) {
				--mCallers;
			}
			
			// At zero the schedulers stop and one last publish attempt is made. Calling onStop
			// again while already at zero repeats this stop work.
			if( mCallers == 0 ) {
				
				af_Log.d( CLASS_TAG, "stop" );
				
				if( mAppInstallsVerifier != null ) {
					mAppInstallsVerifier.shutdown();
					mAppInstallsVerifier = null;
				}
				if( mEventsPublisher != null ) {
					mEventsPublisher.shutdown();
					mEventsPublisher = null;
				}
				// These calls only start send tasks when the device is online and no send is
				// running; they do not wait for the server.
				publishEvents();
				publishMissedOpportunities();
				
	            AFNetwork.onStop();
	            
	            synchronized( this ) {
					if (mModalSushiView != null) {
						mModalSushiView.pause();
					}
					if (mModalUraMakiView != null) {
						mModalUraMakiView.pause();
					}
					// Cancelling a running global timer marks it as suspended so the next onStart
					// restarts it. Clearing mGlobalMissedOpportunityReported allows one new global
					// report in the next session.
					if( mGlobalMissedOpportunityTimer != null ) {
						mGlobalMissedOpportunityTimer.cancel();
						mGlobalMissedOpportunityTimer = null;
						mGlobalMissedOpportunityTimerSuspended = true;
						af_Log.d( CLASS_TAG, "suspend global missed opportunity timer" );
					}
					mGlobalMissedOpportunityReported = false;
	            }
	            
		        if( mEngagementEnabled ) {
			        af_NotificationsManager.pause();
		        }
			}
			
		}
		
	}
	
	/**
	 * Marks the attempt as complete without initializing, which lets onNetworkConnectivityChange
	 * run init again once connectivity returns. The error is logged only when the device is
	 * offline.
	 */
	@Override
	public void onLibInitTaskFailure( Exception ex ) {

		synchronized( this ) {
			this.isLibInitCompleted = true;
		}
		
		if( !AFNetwork.checkInternetConnection( this.mContext ) ) {
			
			String msg = AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription() 	+ 
						 ex.getMessage()			 									+ "," +
						 AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
			
		    // The message format takes three values: the retry interval, the maximum retries, and
		    // the retries left.
		    af_Log.e( CLASS_TAG, 
		    		  String.format( msg , 
		    				  		 DOWNLOAD_RETRY_INTERVAL_SECONDS, 
		    				  		 DOWNLOAD_MAX_FAILED_RETRIES, 
		    				  		 DOWNLOAD_MAX_FAILED_RETRIES - nAdDownloadFailedTries ) );
	    }
	}

	/**
	 * Initializes under the lock, then tries the first download at once. An offline
	 * AFNoInternetException is only logged; onNetworkConnectivityChange retries the download while
	 * getAdUnit() stays null.
	 */
	@Override
	public void onLibInitTaskSuccess() {

		synchronized( this ) {
			this.setInitialized();
			this.isLibInitCompleted = true;
		}
		
		af_Log.i( CLASS_TAG, "adUnitLibInit Success" );
		
		try {
			this.tryAdUnitDownload();
		}
		catch( Exception e ) {
			af_Log.i( CLASS_TAG, "Exception downloading the ads payload: " + e.toString() );
		}
		
	}
	
	@Override
	public void onNetworkConnectivityChange( boolean bConnected ) {
		
		af_Log.d( CLASS_TAG, "network connectivity now available: " + bConnected );
		
		synchronized( this ) {
			
			// The first branch retries the whole init after a finished, failed lib init. The
			// second retries only the download when initialized but still without a payload. While
			// a lib init is still running, neither branch applies.
			if( !this.isInitialized() && 
				 this.isLibInitCompleted &&
				 bConnected ) {
				
				af_Log.d( CLASS_TAG, "try initializing again" );
				this.init( this.mContext );
			}
			else if( this. isInitialized() && 
					 this.isLibInitCompleted &&
					 this.getAdUnit() == null &&
					 bConnected ) {
				
				af_Log.d( CLASS_TAG, "try downloading ad unit again" );
				try {
					this.tryAdUnitDownload();
				}
				catch( Exception e ) {
					af_Log.i( CLASS_TAG, "Exception downloading the ads payload: " + e.toString() );
				}
			}
		}
	}
	
	/**
	 * Swaps the context only. Nothing is initialized again, and the stored download URL keeps its
	 * old values.
	 */
	@Override
	public AFAdSDK setAppContext( Context c ) {
		
		af_Log.d( CLASS_TAG, "setAppContext" );
		
		this.mContext = c;
		return this;
	}
	
	/**
	 * Runs its body once per reset. It enables features from mFeatures, starts notifications for
	 * engagement (without engagement it only sends device data on install), and with monetization
	 * starts init. Without monetization no payload is downloaded. The method is not synchronized.
	 */
	@Override
	public void prepare( Context c ) {
		
		if( !isPrepared ) {
			
			isPrepared = true;
			
			this.mEngagementEnabled = false;
			this.mMonetizationEnabled = false;
			
			for( AFAdSDKFeature feature : this.mFeatures ) {
				switch( feature ) {
				case AFSDKFeatureEngage:
					af_Log.d( CLASS_TAG, "engagement features enabled" );
					this.mEngagementEnabled = true;
					break;
				case AFSDKFeatureMonetization:
					af_Log.d( CLASS_TAG, "monetization features enabled" );
					this.mMonetizationEnabled = true;
					break;
				default:
					break;
				}
			}

			if( this.mEngagementEnabled ) {
		        af_NotificationsManager.init( c, this.getAPIKey(), this.mEngagementEnabled );
		        // Delegates are told only when the notification manager reports success.
		        if( af_NotificationsManager.sdkOK() ) {
					if( adEventsDelegate != null ) {
						adEventsDelegate.onEngageSDKInitialized();
					}
					for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
						curDelegate.onEngageSDKInitialized();
					}
				}
				if( jniFeaturesEnabled ) {
					afadunitnative.onSdkEvent( 3 );
				}
			}
			else {
				af_NotificationsManager.sendDeviceDataOnInstall( c, this.getAPIKey() );
			}
			
			if( this.mMonetizationEnabled ) {
				this.init( c );
			}
		}
	}
	
	/**
	 * Records the start time and throws AFNoInternetException when offline, so callers must catch
	 * it. Otherwise it starts the download task with this SDK as the receiver of the download
	 * callbacks below.
	 */
	private void tryAdUnitDownload() {
		
		af_Log.i( CLASS_TAG, String.format( AFAdSDKMsgs.AFSDKMsgTryingAdUnitDownload.getDescription() ) );
		
		this.lastDownloadStartTime = System.currentTimeMillis();
		
		if( !AFNetwork.checkInternetConnection( this.mContext ) ) {
			throw new AFNoInternetException();
		}
		
		new AFNetwork.DownloadAdsAsyncTask( this ).execute( this.downloadURL );
	}
	

	// ===================
	// Handle Ad images
	// ===================
	
	private void requestAdImageBitmaps( Ad forAd, AFImageRequestEvents listener ) {

		// Keeps at most one image request per app. The first caller creates the request, queues
		// screenshot 0 and the icon, registers its listener, stores the request and starts the
		// download.
		AFImageRequest imageReq = imageRequests.get( Long.valueOf( forAd.getApp().getId() ).toString() );
		if( imageReq == null ) {
			imageReq = new AFImageRequest( this.mContext, forAd.getApp().getId() );
			imageReq.addListener( listener );
			try {
				// A missing screenshot list or URL only skips that image; the icon is still
				// requested.
				imageReq.addImageForDownload( forAd.getApp().getScreenShotURLs().get( 0 ) );
			}
			catch( Exception e ) {
			}
			try {
				imageReq.addImageForDownload( forAd.getApp().getIconURL() );
			}
			catch( Exception e ) {
			}
			imageRequests.put( Long.valueOf( forAd.getApp().getId() ).toString(), imageReq );
			imageReq.download();
		}
		else if( !imageReq.isCompleted() ) {
			// A running request gets the extra listener. A completed one is left as it is, since
			// its bitmaps are read through getAdImageBitmap.
			imageReq.addListener( listener );
		}
	}
	
	/**
	 * Returns whatever the app's request holds for the URL, or null when no request exists for the
	 * app.
	 */
	private Bitmap getAdImageBitmap( Ad ad, String imageUrl ) {
		
		Bitmap b = null;
		AFImageRequest imageReq = imageRequests.get( Long.valueOf( ad.getApp().getId() ).toString() );
		if( imageReq != null ) {
			b = imageReq.getImageBitmapForUrl( imageUrl );
		}
		return b;
	}
	
	/**
	 * Drops an app's cached images once nothing uses them. Only completed requests are candidates,
	 * so a download in progress is not cut off. Example: after a modal for app 42 finishes, if no
	 * waiting ad, active sashimi view or displayed in-stream ad refers to 42, its request is
	 * removed and finished.
	 */
	private void flushAdImageBitmaps( long nAppId ) {
		
		String strAppIdKey = Long.valueOf( nAppId ).toString();
		boolean bImagesInUse = false;
		AFImageRequest imageReq = imageRequests.get( strAppIdKey );
		if( imageReq != null && 
			imageReq.isCompleted() ) {
			
			// check whether the app is still of interest
			int nAdsToCheck = adsWaitingOnImage.size();
			// Each scan stops as soon as one user is found, and later scans are skipped.
			for( int i = 0; !bImagesInUse && i < nAdsToCheck; i++ ) {
				Ad checkedAd = adsWaitingOnImage.get( i );
				if( checkedAd.getApp().getId() == nAppId ) {
					bImagesInUse = true;
				}
			}
			nAdsToCheck = activeSashimiViews.size();
			for( int i = 0; !bImagesInUse && i < nAdsToCheck; i++ ) {
				AFAdSDKSashimiView checkedView = activeSashimiViews.get( i );
				if( checkedView.getAdAppId() == nAppId ) {
					bImagesInUse = true;
				}
			}
			nAdsToCheck = displayedInStreamAds.size();
			for( int i = 0; !bImagesInUse && i < nAdsToCheck; i++ ) {
				Ad checkedAd = displayedInStreamAds.get( i );
				if( checkedAd.getApp().getId() == nAppId ) {
					bImagesInUse = true;
				}
			}

			if( !bImagesInUse ) {
				// remove imageReq if not interested in this app anymore
				imageRequests.remove( strAppIdKey );
				imageReq.finish();
			}
		}
	}
	
	// ===================
	// AFAdSDKDownloadEvents
	// ===================
	
	@Override
	public void onDownloadSuccess( String jSonStr ) {
		
		// Handles a downloaded payload. It parses and stores it, tells delegates about modal ads
		// on every download and about in-stream ads once, then drains queued requests. Any
		// exception inside is printed and ends the processing; when parsing fails, the previous
		// payload stays in place.
		af_Log.d( CLASS_TAG, jSonStr );
		try {
			this.setAdUnit( AdUnit.parseFromJSon( jSonStr ) );
			// A payload without modal ads makes this or the size check throw into the catch below,
			// skipping everything after it.
			this.modalAds = this.adUnit.getModalAds();
			if( modalAds.size() > 0 ) {
				if( adEventsDelegate != null ) {
					adEventsDelegate.onModalAdAvailable();
				}
				for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
					curDelegate.onModalAdAvailable();
				}
			}
			if( modalAds.size() > 0 && jniFeaturesEnabled ) {
				afadunitnative.onSdkEvent( 4 );
			}

			// The count is logged each time; the availability event below depends on
			// areInStreamAdsAvailable.
			inStreamAds = this.adUnit.getInStreamAds();
			if(inStreamAds.size() > 0){
				af_Log.d(CLASS_TAG, inStreamAds.size() +" in-stream ads received in ad unit");
			}
			
			if( !areInStreamAdsAvailable && inStreamAds.size() > 0 )
			{
				areInStreamAdsAvailable = true;
				if( adEventsDelegate != null ){
					adEventsDelegate.onInStreamAdAvailable();
				}
				for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
					curDelegate.onInStreamAdAvailable();
				}
			}
			
			//ads downloaded. Now, process pending ad requests in queue
			// Examine ad request queue
			//
			af_Log.d( CLASS_TAG, "Examining adRequestQueue to process pending ad requests.." );

			// The size is taken before draining for the log line. processPendingAdRequestsInQueue
			// returns the number of ads matched, not the number displayed.
			int nPendingAdRequests = adRequestQueue.size();
			if( ! this.adRequestQueue.isEmpty() ) {
				af_Log.d( CLASS_TAG, "Processing " + nPendingAdRequests + " pending ad requests..." );
				int nAdsRdy = processPendingAdRequestsInQueue();
				af_Log.i( CLASS_TAG, nAdsRdy + " ads appended to matchingModalAds queue" +
						" as results of processing " + nPendingAdRequests + " pending ad requests." );
			}
			else {
				af_Log.d( CLASS_TAG, "adRequestQueue has no pending ad requests.." );
			}
			
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		// The failure count resets only after a payload was stored, so onDownloadTaskEnd goes back
		// to the ttl interval.
		if( nAdDownloadFailedTries > 0 && adUnit != null ) {
			nAdDownloadFailedTries = 0;
		}
		
	}
	
	/**
	 * Counts the failure and logs details when the device is offline. It then decides whether
	 * loaded ads stay usable or whether the retries are exhausted.
	 */
	@Override
	public void onDownloadFailure( int httpErrorCode ) {
		
		nAdDownloadFailedTries++;
		 	
		if( !AFNetwork.checkInternetConnection( this.mContext ) ) {
			
			String msg = AFAdSDKMsgs.AFSDKMsgDownloadFailed.getDescription() 			+ 
						 "Reason httpErrorCode:" + httpErrorCode					+ ","+
						 AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
		    af_Log.i( CLASS_TAG, 
		    		  String.format( msg, 
		    				  		 DOWNLOAD_RETRY_INTERVAL_SECONDS, 
		    				  		 DOWNLOAD_MAX_FAILED_RETRIES, 
		    				  		 DOWNLOAD_MAX_FAILED_RETRIES - nAdDownloadFailedTries ) );
		}
			
		// With ads already loaded, the first failure keeps them usable. From the second failure
		// on, or when nothing was loaded, areAdsLoaded is cleared. Example: with loaded ads,
		// failure 1 keeps them and failure 2 clears the flag; failure 11 throws
		// AFAdMaxDownloadRetriesExceedException to the caller.
		if( this.areAdsLoaded && nAdDownloadFailedTries == 1 ) {
			// ads already loaded, continue using existing ads
		}
		else {
			if( nAdDownloadFailedTries > DOWNLOAD_MAX_FAILED_RETRIES ) {
				
				af_Log.i( CLASS_TAG, 
						  String.format( AFAdSDKMsgs.AFSDKMsgMaxDownloadFailedTriesExcceded.getDescription(), DOWNLOAD_MAX_FAILED_RETRIES ) );
				throw new AFAdMaxDownloadRetriesExceedException();
			}
			this.areAdsLoaded = false;
		}
	}
	
	@Override
	public void onDownloadException( Exception someDownloadRelatedException ) {
		
		// Logs the exception, then the finally block records it as a failure with code 0. This
		// also happens on the early return when logging itself throws.
		try {
			af_Log.e( CLASS_TAG, AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription() 	+ 
							 someDownloadRelatedException.getMessage() );
			someDownloadRelatedException.printStackTrace();
		}
		catch( Exception e ) {
			e.printStackTrace();
			return;
		}
		finally {
			
			onDownloadFailure(0);
		}
	}
	
	@Override
	public void onDownloadCancelled() {
		// Cancellation surfaces as AFAdDownloadCancelledException to whoever invoked the callback.
		throw new AFAdDownloadCancelledException();
	}
	
	@Override
	public void onDownloadTaskEnd( int httpRetCode ) {
		
		// next ad unit download: once its ttl is over, or a retry after a failed download
		long nextDownloadSeconds = ( nAdDownloadFailedTries == 0 ) ? currentDownloadInterval : DOWNLOAD_RETRY_INTERVAL_SECONDS;
		// Example: after a success with ttl 300, the next download runs in 300 s; after any
		// failure it runs in 5 s. A ttl of 0, or more than 10 failures, schedules nothing. The
		// timer is a daemon, so it does not keep the process alive.
		if( nextDownloadSeconds > 0 && nAdDownloadFailedTries <= DOWNLOAD_MAX_FAILED_RETRIES ) {
			if( mAdUnitDownloadTimer != null ) {
				mAdUnitDownloadTimer.cancel();
			}
			mAdUnitDownloadTimer = new Timer( true );
			mAdUnitDownloadTimer.schedule( new AdUnitDownloadTimerTask(), nextDownloadSeconds * 1000 );
		}
	}

	@Override
	public boolean areAdsLoaded() {
		return this.areAdsLoaded;
	}

	@Override
	public boolean cancelAllPendingAdRequests(AFAdSDKModalType modalType) {
		// remove() throws on an empty queue, which ends in the catch and returns false without
		// notifying anyone. Otherwise every queued request is drained with poll, where null ends
		// the loop, and delegates hear the developer cancellation.
		try{
			AFAdRequest adRequest = adRequestQueue.remove();
			while( adRequest != null ) {
				af_Log.i(CLASS_TAG, String.format( AFAdSDKMsgs.AFSDKMsgAdRequestRemovedFromQueue.getDescription(),
						adRequest.getFlatType().name() ) );
				adRequest = adRequestQueue.poll();
			}
			if( adEventsDelegate != null ) {
				adEventsDelegate.onModalAdFailedToDisplay( AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper );
			}
			for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
				curDelegate.onModalAdFailedToDisplay( AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper );
			}
			if( jniFeaturesEnabled ) {
				afadunitnative.onSdkEvent( 6 );
			}
			// true, if ad request removed from the queue, false otherwise
			return true;
		}catch (NoSuchElementException e){
			af_Log.i(CLASS_TAG, String.format( AFAdSDKMsgs.AFSDKMsgRemoveFromEmptyAdRequestQueue.getDescription()) );
		}
		return false;
	}
	
	/**
	 * Read under the lock that attemptModalAdDisplay and onModalAdFinished use to write the flag.
	 */
	@Override
	public boolean isModalAdDisplayingNow() {

		synchronized( this ) {
			return isModalAdDisplayingNow;
		}
	}
	
	// ===================
	// AdFormat/App Capping
	// ===================
	
	private Queue<Ad> applyCapping( Queue<Ad> ads, Ad.AFFlatAdType forType ) {
		
		// Keeps only ads of forType that are under their limits. It returns null for null input,
		// and returns the input queue itself in four cases: capping is off, the type has no format
		// key, no positive daily cap is known, or reading the capping data throws. Otherwise a new
		// queue holds the ads of forType that pass the format daily count, the app daily cap and
		// the campaign all-time cap, and each rejected ad is reported as a missed opportunity.
		Queue<Ad> cappedAds;
		
		if( ads == null ) {
			af_Log.d( CLASS_TAG, "applyCapping: null ad queue" );
			cappedAds = null;
			return cappedAds;
		}
		else if( mIsCappingEnabled ) {
			
			// check capping
			//
			String strFormat = "";
			if( forType == Ad.AFFlatAdType.AFFlatAdTypeSushi ) 		strFormat = "modal";
			if( forType == Ad.AFFlatAdType.AFFlatAdTypeUraMaki ) 	strFormat = "modal_um";
			if( forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm ) strFormat = "ssm_gm";
			if( forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge ) strFormat = "ssm_ge";
			if( forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_c )  strFormat = "ssm_c";
			
			// Types without a format key here, such as the invalid type, skip capping entirely.
			if( ! strFormat.equals( "" ) ) {
				
				try {
					
					// -1 marks "not configured". A configured daily value of 0 also leaves ads
					// uncapped, since only positive caps are enforced.
					int nDailyCapping = -1;
					if( adUnit.getCapping().getAdFormats().containsKey( strFormat ) ) {
						AdFormat format =  adUnit.getCapping().getAdFormats().get( strFormat );
						nDailyCapping = format.getDaily();
					}
					if( nDailyCapping < 0 && adUnit.getCapping().getCampaigns().size() > 0 ) {
						// no capping set for the format: default to 4 views per campaign
						af_Log.d( CLASS_TAG, "no capping defined for type " + forType + ", use default: " + ( adUnit.getCapping().getCampaigns().size() * 4 ) );
						// Example: three campaigns in the capping data give a default daily cap of
						// 12 views for the format.
						nDailyCapping = adUnit.getCapping().getCampaigns().size() * 4;
					}
					
					// check app capping
					if( nDailyCapping > 0 ) {
						
						// Example: with a cap of 5, three views already today and four eligible
						// ads, the first two are kept as the local count reaches 5, and the last
						// two are reported as format capping.
						long nViewsForFormat = mDailyCappingData.getViewsForFlatAdType( forType );
						cappedAds = new ConcurrentLinkedQueue<Ad>();

						af_Log.d( CLASS_TAG,  "capping for type " + forType + ": " + nDailyCapping );
						for( Ad ad : ads ) {
							
							if( ad.isAdFormatOfType( forType ) ) {
								AFAdSDKMissedOpportunity moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone;
								
								// restrict the number of views for a format per 24h
								if( nViewsForFormat < nDailyCapping ) {
									long nCampaignId = ad.getUid();
									// 0 means the app has no daily cap of its own.
									long nDailyMaxForApp = 0;
									long nCurViewsForApp = mDailyCappingData.getViewsForApp( ad.getApp().getId() );
									long nCurViewsForCampaign = mAllTimeCappingData.getViewsForCampaign( nCampaignId );
									//Get from dynamic frequency capping data
									int nAllTimeMaxForCampaign = 6;
									try {
										// The capping maps use Integer keys, so the long ids are
										// narrowed to int for the lookups. A failing lookup keeps
										// the defaults above.
										Integer nAppId = Long.valueOf( ad.getApp().getId() ).intValue();
										if( adUnit.getCapping().getApps().containsKey( nAppId ) ){
											nDailyMaxForApp = adUnit.getCapping().getApps().get( nAppId ).getDaily();
										}
									}
									catch( Exception e ) {
									}
									try {
										Integer nCampaignKey = Long.valueOf( nCampaignId ).intValue();
										if( adUnit.getCapping().getCampaigns().containsKey( nCampaignKey ) ){
											nAllTimeMaxForCampaign = adUnit.getCapping().getCampaigns().get( nCampaignKey ).getAlltime();
										}
									}
									catch( Exception e ) {
									}
									// The app cap is checked first, so an ad over both the app and
									// the campaign limits is reported as app capping.
									if( nDailyMaxForApp > 0 &&
										nCurViewsForApp >= nDailyMaxForApp ) {
										af_Log.d( CLASS_TAG,  "reached daily capping for app " + ad.getApp().getId() );
										moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsAppidGlobal;
									}
									else if( nAllTimeMaxForCampaign > 0 && 
											 nCurViewsForCampaign >= nAllTimeMaxForCampaign ) {
										af_Log.d( CLASS_TAG,  "reached all-time capping for campaign ID " + nCampaignId );
										moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal;
									}
									else {
										cappedAds.add( ad );
										// Counted only locally, so later ads in the loop see this
										// slot as taken. The stored counters change only when an
										// ad is actually selected.
										nViewsForFormat++;
									}
								}
								else {
									moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsFormatGlobal;
								}
								
								// Each rejected ad is reported with its target app, campaign and
								// ad format code.
								if( moType != AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone ) {
									Map<String, String> params = new HashMap<String,String>();
									params.put( "target_app_id", 
												Long.valueOf( ad.getApp().getId() ).toString() );
									params.put( "campaign_id", 
												Long.valueOf( ad.getUid() ).toString() );
									params.put( "ad_format", 
												Integer.valueOf( AFUtils.getEventAdFormat( forType ) ).toString() );
									addMissedOpportunityForType( moType, params );
								}
							}
						}
						
						af_Log.d( CLASS_TAG,  "capping enabled, return " + cappedAds.size() + "/" + ads.size() + " ads" );
						return cappedAds;
					}
				}
				catch( Exception e ) {
					// This catch also covers a null adUnit or a null capping section; the method
					// then falls through and returns the input unchanged.
					af_Log.d( CLASS_TAG, "exception getting capping data" );
				}
			}
		}
		
		af_Log.d( CLASS_TAG, "capping disabled, return " + ads.size() + " ads" );
		cappedAds = ads;
		return cappedAds;
	}
	
	// ===================
	// Filter installed apps
	// ===================
	
	private Queue<Ad> filterInstalledApps( Queue<Ad> ads ) {
		
		// Drops ads whose package is already installed. It is tied to mIsCappingEnabled, so debug
		// mode and disableCapping turn it off as well. It returns null for null input and the
		// input itself when off.
		Queue<Ad> filteredAds;
		
		if( ads == null ) {
			af_Log.d( CLASS_TAG, "filterInstalledApps: null ad queue" );
			filteredAds = null;
			return filteredAds;
		}
		else if( mIsCappingEnabled ) {
			
			filteredAds = new ConcurrentLinkedQueue<Ad>();
			
			Intent mainIntent = new Intent( Intent.ACTION_MAIN, null );
			mainIntent.addCategory( Intent.CATEGORY_LAUNCHER );
			PackageManager pm = this.mContext.getPackageManager();
			for( Ad ad : ads ) {
				PackageInfo info = null;
				try {
					// getPackageInfo throws when the package is absent. The swallowed exception
					// leaves info null, so the ad is kept.
					info = pm.getPackageInfo( ad.getApp().getPkgName(), PackageManager.GET_META_DATA ); 
				}
				catch( Exception e ) {
					
				}
				
				if( info == null ) {
					filteredAds.add( ad );
				}
				else {
					af_Log.d( CLASS_TAG, "filter ad for already installed app " + ad.getApp().getId() + ", package is " + ad.getApp().getPkgName() );					
				}
			}
			
			af_Log.d( CLASS_TAG,  "filtering enabled, return " + filteredAds.size() + "/" + ads.size() + " ads" );
			return filteredAds;
		}
		
		af_Log.d( CLASS_TAG, "filtering disabled, return " + ads.size() + " ads" );
		filteredAds = ads;
		return filteredAds;
	}
	
	// ===================
	// AdRequest Queue
	// ===================
	
	private int processPendingAdRequestsInQueue(){
		// Drains adRequestQueue. Each request is matched against the payload, capped and filtered,
		// and the matches are appended to matchingModalAds. After each request, if no modal is
		// showing and nothing waits on images, one ad is taken, counted for capping, and either
		// displayed at once when its screenshot is cached or parked until its images arrive. It
		// returns the number of ads appended.
		af_Log.d( CLASS_TAG, "About to process " + adRequestQueue.size() + " ad requests." );
		int countNAdsReady = 0;
		AFAdRequest adReq ;
		int nAdRequests = 0;
		while(!adRequestQueue.isEmpty()) {
			adReq = adRequestQueue.remove();
			adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
			af_Log.d(CLASS_TAG, "Treating pending ad request " + ( nAdRequests + 1 ) + " from queue and finding matching ads of type " + adReq.getFlatType().name() );
			Queue<Ad> adMatches = this.adUnit.findMatchingAds(adReq);

			// apply capping
			//
			adMatches = applyCapping( adMatches, adReq.getFlatType() );
			
			// filter installed apps
			//
			adMatches = filterInstalledApps( adMatches );
			
			if(adMatches != null){
				af_Log.d(CLASS_TAG, "Found adMatches hashset of size=" + adMatches.size());
				for(Ad ad : adMatches){
					af_Log.d(CLASS_TAG, "Adding matching ad to matching ads queue " + ad.toString());
					matchingModalAds.add(ad);
					countNAdsReady++;
				}
			}
			nAdRequests++;
			
			adReq.setReqStatus( AFAdRequest.AFAdSDKRequestStatus.DEQUEUED );
			
			synchronized( this ) {
				// This gate lets at most one ad at a time start displaying or waiting for images
				// while no modal is showing.
				if( !this.isModalAdDisplayingNow && this.adsWaitingOnImage.isEmpty() && !this.matchingModalAds.isEmpty() ) {
					Ad ad = this.matchingModalAds.remove();
					Bitmap screenshotBitmap = null;
					Bitmap iconBitmap = null;

					// add capping data
					//
					mDailyCappingData.addViewForFlatAdType( adReq.getFlatType() );
					mDailyCappingData.addViewForApp( ad.getApp().getId() );
					mAllTimeCappingData.addViewForCampaign( ad.getUid() );
					saveCapping();
					
	                try {
	                	int nScreenshots = ad.getApp().getScreenShotURLs().size();
	                	if( nScreenshots > 0 ) {
	            			// The listener is chosen by request type, so the image callback later
	            			// builds the matching modal view.
	            			requestAdImageBitmaps( ad, (adReq.getFlatType() == Ad.AFFlatAdType.AFFlatAdTypeUraMaki) ? m_uraMakiAdImageRequestListener : m_sushiAdImageRequestListener );
	            			screenshotBitmap = getAdImageBitmap( ad, ad.getApp().getScreenShotURLs().get( 0 ) );
	            			iconBitmap = getAdImageBitmap( ad, ad.getApp().getIconURL() );
	            		}
	                }
	                catch( Exception e ) {
	                }
	                
	                // Display uses mContext, which attemptModalAdDisplay casts to Activity.
	                if( screenshotBitmap != null ) {
						handleMissedOpportunitiesWithResult( true, "processPendingAdRequestsInQueue" );
						attemptModalAdDisplay( this.mContext, ad, iconBitmap, screenshotBitmap, adReq.getFlatType() );
	                }
	                else {
	                	this.adsWaitingOnImage.add( ad );
	                }
				}
			}
			
			// Marked as treated whether or not an ad was found or shown.
			adReq.setReqStatus( AFAdRequest.AFAdSDKRequestStatus.TREATED );
		}
		return countNAdsReady;
	}
	
    // ===================
	// Missed Opportunities
	// ===================
	
	private void handleMissedOpportunitiesWithResult( final boolean hasAdToDisplay, 
											   		  final String callSite ) {
		
		// A success cancels any pending global report timer. A miss starts or restarts a 10 s
		// timer unless the global report was already flagged this session. Example: misses at 0 s
		// and 4 s with no success make the timer fire at 14 s and call addGlobalMissedOpportunity;
		// a success at 8 s cancels it.
		synchronized( this ) {
			if( mAreMissedOpportunitiesTracked ) {
				if( hasAdToDisplay ) {
					af_Log.d( CLASS_TAG, callSite + ": global ad opportunity successful" );
					if( mGlobalMissedOpportunityTimer != null ) {
						mGlobalMissedOpportunityTimer.cancel();
						mGlobalMissedOpportunityTimer = null;
						af_Log.d( CLASS_TAG, "  cancel reporting global missed opportunity" );
					}
				}
				else {
					af_Log.d( CLASS_TAG, callSite + ": global ad opportunity missed" );
					if( mGlobalMissedOpportunityReported ) {
						af_Log.d( CLASS_TAG, "  already reported for this session" );
					}
					else {
						af_Log.d( CLASS_TAG, "  schedule reporting" );
						if( mGlobalMissedOpportunityTimer != null ) {
							mGlobalMissedOpportunityTimer.cancel();
						}
						mGlobalMissedOpportunityTimer = new Timer();
						mGlobalMissedOpportunityTimer.schedule( new GlobalMissedOpportunityTimerTask(), 
																GLOBAL_MISSED_OPPORTUNITY_SECONDS * 1000 );
					}
				}
			}
		}
	}
	
	/**
	 * Flags the global missed opportunity once per session and persists it.
	 * publishMissedOpportunities then sends even when no granular events are pending.
	 */
	public void addGlobalMissedOpportunity( ) {
	
		synchronized( this ) {
			if( !mGlobalMissedOpportunityReported ) {
				af_Log.d( CLASS_TAG, "flag global missed opportunity" );
				
				mGlobalMissedOpportunityReported = true;
				
				mMissedOpportunitiesData.mGlobalMissedOpportunity = true;
				
				saveMissedOpportunities();
			}
		}
		
	}
	
	/**
	 * Queues one granular missed opportunity unless the server disabled reporting, the campaign id
	 * is missing, or the same type was the last one recorded for that campaign.
	 */
	public void addMissedOpportunityForType( AFAdSDKMissedOpportunity type, 
											 Map<String, String> params ) {

		synchronized( this ) {
			af_Log.d( CLASS_TAG, "granular missed opportunity, type: " + type + ", params: " + params );
			
			// check flag on server
			if( mMissedOpportunitiesData.mReenableTime != 0 ) {
				// mReenableTime is in seconds and comes from the send task's dttl. Until that
				// time, reports are dropped; once it has passed, it is reset to 0 and saved.
				long time = System.currentTimeMillis() / 1000;
				if( time < mMissedOpportunitiesData.mReenableTime ) {
					af_Log.d( CLASS_TAG, "  reporting disabled by server for " + ( mMissedOpportunitiesData.mReenableTime - time ) + " seconds" );
					return;
				}
				mMissedOpportunitiesData.mReenableTime = 0;
				saveMissedOpportunities();
				af_Log.d( CLASS_TAG, "  reporting re-enabled" );
			}
			
			// A different type for the same campaign is recorded and becomes the new last type.
			// Example: campaign "12" reported for app capping, then campaign capping, then app
			// capping again gives three reports; two app-capping reports in a row give one.
			if( params == null ||
				params.get( "campaign_id" ) == null ) {
				af_Log.d( CLASS_TAG, "  missing campaign_id, not reporting" );
			}
			else if( mMissedOpportunitiesData.mLastTypeForCampaign.containsKey( params.get( "campaign_id" ) ) &&
					 mMissedOpportunitiesData.mLastTypeForCampaign.get( params.get( "campaign_id" ) ) == type ) {
				af_Log.d( CLASS_TAG, "  already reported for campaign_id " + params.get( "campaign_id" ) + " and type " + type.toString() );
			}
			else {
				mMissedOpportunitiesData.mLastTypeForCampaign.put( params.get( "campaign_id" ), type );
				af_Log.d( CLASS_TAG, "  enqueue for reporting" );
				mMissedOpportunitiesData.mPendingMissedOpportunities.add( new TrackedEvent( type.value(), 
																							params ) );
				saveMissedOpportunities();
			}
		}
		
	}
	
	/**
	 * Replaces the in-memory data with missedop.ser when the file is present. A missing file keeps
	 * the data built in the constructor, and other errors are logged.
	 */
	@SuppressWarnings("unchecked")
	private void loadMissedOpportunities() {

		synchronized( this ) {
			
			af_Log.d( CLASS_TAG, "reload missed opportunities data" );
			
			if( mContext != null ) {
				
				try( FileInputStream fis = mContext.openFileInput( "missedop.ser" ) ) {
					ObjectInputStream ois = new ObjectInputStream( fis );
					mMissedOpportunitiesData = (MissedOpportunitiesData) ois.readObject();
					ois.close();
					
					mMissedOpportunitiesData.check();
					
					af_Log.d( CLASS_TAG, "reloaded missed opportunities data" );
				}
				catch( FileNotFoundException e ) {
					// missed opportunities data not found
					af_Log.d( CLASS_TAG, "no missed opportunities data stored" );
				}
				catch( Exception e ) {
					af_Log.d( CLASS_TAG, "exception loading missed opportunities data: " + e.toString() );
					e.printStackTrace();
				}
			}
			else {
				af_Log.d( CLASS_TAG, "context is null, not reloading events and app installs" );
			}
		}
	}
	
	/**
	 * Rewrites the whole file after each change, under the same lock that guards the data.
	 */
	private void saveMissedOpportunities() {

		synchronized( this ) {
			if( mContext != null ) {
				try( FileOutputStream fos = mContext.openFileOutput( "missedop.ser", Context.MODE_PRIVATE ) ) {
					ObjectOutputStream oos = new ObjectOutputStream( fos );
					oos.writeObject( mMissedOpportunitiesData );
					oos.close();
					
					af_Log.d( CLASS_TAG, "saved missed opportunities data" );
				}
				catch( Exception e ) {
					af_Log.d( CLASS_TAG, "exception saving missed opportunities data: " + e.toString() );
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs only when online with no send in progress. A new batch of up to 10 moves from pending
	 * to sending only after the previous batch was cleared, so an unacknowledged batch is resent
	 * first. The state is saved before the task starts, so a restart keeps the batch.
	 */
	private void publishMissedOpportunities() {
		
		synchronized( this ) {
			
			if( mContext != null &&
					AFNetwork.checkInternetConnection( this.mContext ) ) {
					
					if( !mIsSendingMissedOpportunitiesNow ) {
					
					// max MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD items per send
					//
					if( mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty() ) {
						int i = 0;
						while( mMissedOpportunitiesData.mPendingMissedOpportunities.isEmpty() == false && 
							   i < MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD ) {
							TrackedEvent ev = mMissedOpportunitiesData.mPendingMissedOpportunities.get( 0 );
							mMissedOpportunitiesData.mPendingMissedOpportunities.remove( 0 );
							mMissedOpportunitiesData.mSendingMissedOpportunities.add( ev );
							++i;
						}
					}
					
					// A pending global flag alone is enough to start a send.
					if( !mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty() ||
						 mMissedOpportunitiesData.mGlobalMissedOpportunity ) {
						
						saveMissedOpportunities();
						
						af_Log.d( CLASS_TAG, "start task to send missed opportunities" );
						
						mIsSendingMissedOpportunitiesNow = true;
						
						// start task to send missed opportunities to server
						//
						new sendMissedOpportunitiesAsyncTask().execute();
						
					}
				}
			}
		}
	}
	
	// ===================
	// Event Tracking
	// ===================
	
	@Override
	public void trackEvent( int nEventType, Map<String, String> parameters ) {

		// Queues the event and persists it at once; publishEvents sends it in a later batch. The
		// sender reads the target_app_id, campaign_id and ad_format parameters.
		af_Log.d( CLASS_TAG, "track event " + nEventType + ", parameters: " + parameters );
		
		synchronized( this ) {
			
			mPendingEvents.add( new TrackedEvent( nEventType, parameters ) );
			
			saveEvents();
		}
	}
	
	/**
	 * Duplicates are screened only against mReportedAppInstalls, not against installs already
	 * pending.
	 */
	public void trackAppInstall( long appId, String appPackageName ) {

		af_Log.d( CLASS_TAG, "track install of " + appPackageName );
		
		synchronized( this ) {
			
			// check whether reported already
			boolean bAlreadyInstalled = false;
			for( int i = 0; i < mReportedAppInstalls.size(); i++ ) {
				try {
					TrackedAppInstall reportedApp = mReportedAppInstalls.get( i );
					if( reportedApp.getAppPackageName().equals( appPackageName ) ) {
						bAlreadyInstalled = true;
					}
				}
				catch( Exception e ) {
				}
			}
			
			if( ! bAlreadyInstalled ) {
				mPendingAppInstalls.add( new TrackedAppInstall( appId, appPackageName ) );
				saveEvents();
			}
			else {
				af_Log.d( CLASS_TAG, "app " + appPackageName + " already reported as installed" );
			}
		}
	}
	
	
	/**
	 * Replaces the lists from events.ser and trkapps.ser. The readObject order must match
	 * saveEvents: pending then sending events, and pending, sending, then reported installs. A
	 * missing or unreadable file leaves that group as it was.
	 */
	@SuppressWarnings( "unchecked" )
	private void loadEvents() {

		synchronized( this ) {
			
			af_Log.d( CLASS_TAG, "reload pending events and app installs" );
			
			if( mContext != null ) {
				
				try( FileInputStream fis = mContext.openFileInput( "events.ser" ) ) {
					ObjectInputStream ois = new ObjectInputStream( fis );
					mPendingEvents = (List<TrackedEvent>) ois.readObject();
					mSendingEvents = (List<TrackedEvent>) ois.readObject();
					ois.close();
				}
				catch( FileNotFoundException e ) {
					// events not found
					af_Log.d( CLASS_TAG, "no events stored" );
				}
				catch( Exception e ) {
					af_Log.d( CLASS_TAG, "exception loading events: " + e.toString() );
					e.printStackTrace();
				}
				
				try( FileInputStream fis = mContext.openFileInput( "trkapps.ser" ) ) {
					ObjectInputStream ois = new ObjectInputStream( fis );
					mPendingAppInstalls = (List<TrackedAppInstall>) ois.readObject();
					mSendingAppInstalls = (List<TrackedAppInstall>) ois.readObject();
					mReportedAppInstalls= (List<TrackedAppInstall>) ois.readObject();
					ois.close();
				}
				catch( FileNotFoundException e ) {
					// tracked app installs not found
					af_Log.d( CLASS_TAG, "no tracked apps stored" );
				}
				catch( Exception e ) {
					af_Log.d( CLASS_TAG, "exception loading tracked app installs: " + e.toString() );
					e.printStackTrace();
				}
				
				af_Log.d( CLASS_TAG, "reloaded " + mPendingEvents.size() + " pending events" );
				af_Log.d( CLASS_TAG, "reloaded " + mSendingEvents.size() + " sending events" );
				af_Log.d( CLASS_TAG, "reloaded " + mPendingAppInstalls.size() + " pending installs" );
				af_Log.d( CLASS_TAG, "reloaded " + mSendingAppInstalls.size() + " sending installs" );
				af_Log.d( CLASS_TAG, "reloaded " + mReportedAppInstalls.size() + " reported installs" );
			}
			else {
				af_Log.d( CLASS_TAG, "context is null, not reloading events and app installs" );
			}
		}
	}
	
	/**
	 * Both files are rewritten each time either group changes, in the order loadEvents reads them.
	 */
	private void saveEvents() {

		synchronized( this ) {
			if( mContext != null ) {
				try( FileOutputStream fos = mContext.openFileOutput( "events.ser", Context.MODE_PRIVATE ) ) {
					ObjectOutputStream oos = new ObjectOutputStream( fos );
					oos.writeObject( mPendingEvents );
					oos.writeObject( mSendingEvents );
					oos.close();
				}
				catch( Exception e ) {
					af_Log.d( CLASS_TAG, "exception saving events: " + e.toString() );
					e.printStackTrace();
				}
				
				try( FileOutputStream fos = mContext.openFileOutput( "trkapps.ser", Context.MODE_PRIVATE ) ) {
					ObjectOutputStream oos = new ObjectOutputStream( fos );
					oos.writeObject( mPendingAppInstalls );
					oos.writeObject( mSendingAppInstalls );
					oos.writeObject( mReportedAppInstalls );
					oos.close();
				}
				catch( Exception e ) {
					af_Log.d( CLASS_TAG, "exception saving tracked app installs: " + e.toString() );
					e.printStackTrace();
				}
			}
		}
	}
	
	
	// ===================
	// Capping
	// ===================
	
    public boolean isCappingEnabled() {
    	// Also decides whether installed-app filtering runs.
    	return this.mIsCappingEnabled;
    }
    
    /**
     * Leaves missed-opportunity tracking untouched; a later setDebugModeEnabled call overwrites
     * this flag.
     */
    public void enableCapping() {
    	this.mIsCappingEnabled = true;
    }
    
    public void disableCapping() {
    	this.mIsCappingEnabled = false;
    }
    
    /**
     * Clears the daily and all-time counters and persists the empty state at once.
     */
    public void resetCapping() {
    	mDailyCappingData.reset();
    	mAllTimeCappingData.reset();
    	saveCapping();
    }
	
	/**
	 * The read order, daily data then all-time data, must match saveCapping. check() runs on both
	 * loaded objects.
	 */
	@SuppressWarnings( "unchecked" )
	private void loadCapping() {

		synchronized( this ) {
			
			af_Log.d( CLASS_TAG, "reload capping data" );
			
			if( mContext != null ) {
				
				try( FileInputStream fis = mContext.openFileInput( "capping.ser" ) ) {
					ObjectInputStream ois = new ObjectInputStream( fis );
					mDailyCappingData = (DailyCappingData) ois.readObject();
					mAllTimeCappingData = (AllTimeCappingData) ois.readObject();
					ois.close();
					
					mDailyCappingData.check();
					mAllTimeCappingData.check();
					
					af_Log.d( CLASS_TAG, "reloaded capping data" );
				}
				catch( FileNotFoundException e ) {
					// capping not found
					af_Log.d( CLASS_TAG, "no capping data stored" );
				}
				catch( Exception e ) {
					af_Log.d( CLASS_TAG, "exception loading capping data: " + e.toString() );
					e.printStackTrace();
				}
			}
			else {
				af_Log.d( CLASS_TAG, "context is null, not reloading events and app installs" );
			}
		}
	}
	
	/**
	 * Writes both counter objects in the order loadCapping reads them.
	 */
	private void saveCapping() {

		synchronized( this ) {
			if( mContext != null ) {
				try( FileOutputStream fos = mContext.openFileOutput( "capping.ser", Context.MODE_PRIVATE ) ) {
					ObjectOutputStream oos = new ObjectOutputStream( fos );
					oos.writeObject( mDailyCappingData );
					oos.writeObject( mAllTimeCappingData );
					oos.close();
					
					af_Log.d( CLASS_TAG, "saved capping data" );
				}
				catch( Exception e ) {
					af_Log.d( CLASS_TAG, "exception saving capping data: " + e.toString() );
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Publishes ad events to webservice
	 */
	
	public void publishEvents() {
		// Works like publishMissedOpportunities with batches of up to 30. The sending batch is
		// saved with saveEvents, so it survives a restart and is resent until the server
		// acknowledges it.
		synchronized (this) {
			
			if( mContext != null &&
					AFNetwork.checkInternetConnection ( this.mContext ) ) {
					
					if( !mIsSendingEventsNow ) {
					
					// max MAX_EVENTS_PER_PAYLOAD items per send
					//
					if( mSendingEvents.isEmpty() ) {
						int i = 0;
						while( mPendingEvents.isEmpty() == false && 
								i < MAX_EVENTS_PER_PAYLOAD ) {
							TrackedEvent ev = mPendingEvents.get(0);
							mPendingEvents.remove(0);
							mSendingEvents.add(ev);
							++i;
						}
					}
					
					if( !mSendingEvents.isEmpty() ) {
						
						saveEvents();
						
						mIsSendingEventsNow = true;
						
						// start task to send events to server
						//
						new sendAdEventsAsyncTask().execute();
						
					}
				}
			}
		}
	}
	
	/**
	 * Publishes app installs to webservice
	 */
	
	public void verifyAppInstalls() {
		// Looks for pending installs whose package is now present and sends one per task. A found
		// install leaves the pending list; if it was already reported it is dropped, otherwise it
		// becomes the single sending entry, which ends the scan.
		synchronized (this) {
			
			af_Log.d( CLASS_TAG, "verify app installs" );

			if( mContext != null &&
					AFNetwork.checkInternetConnection ( this.mContext ) ) {
					
					if( !mIsSendingAppInstalls ) {
					
					// one app install per send
					//
					if( mSendingAppInstalls.isEmpty() ) {
						
						PackageManager pm = mContext.getPackageManager();
						
						// The loop ends as soon as one install is waiting to be sent.
						for( int i = 0; 
								i < mPendingAppInstalls.size() &&
								mSendingAppInstalls.isEmpty(); 
								i++ ) {
							
							try {
								TrackedAppInstall pendingApp = mPendingAppInstalls.get( i );
								PackageInfo info = null;
								
								try {
									info = pm.getPackageInfo( pendingApp.getAppPackageName(), PackageManager.GET_META_DATA ); 
								}
								catch( Exception e ) {
									
								}
								
								if( info != null ) {
									
									// app has been installed by user
									af_Log.e( CLASS_TAG,  " app package installed: " + pendingApp.getAppPackageName() );
									mPendingAppInstalls.remove( i );
										
									// check whether reported already
									boolean bAlreadyReported = false;
									for( int j = 0; 
											!bAlreadyReported && 
											j < mReportedAppInstalls.size(); 
											j++ ) {
										try {
											TrackedAppInstall reportedApp = mReportedAppInstalls.get( j );
											if( reportedApp.getAppPackageName().equals( pendingApp.getAppPackageName() ) ) {
												bAlreadyReported = true;
											}
										}
										catch( Exception e ) {
										}
									}
									
									if( ! bAlreadyReported ) {
										mSendingAppInstalls.add( pendingApp );
									}
									else {
										af_Log.e( CLASS_TAG,  "  already reported" );
									}
								}
					        }
							catch( Exception e ) {
								
							}
					    }
					}
					
					// This also resends an entry left over from a failed attempt.
					if( !mSendingAppInstalls.isEmpty() ) {
						
						saveEvents();
						
						mIsSendingAppInstalls = true;
						
						// start task to send app installs to server
						//
						new sendAppInstallsAsyncTask().execute();
						
					}
				}
			}
		}
	}

	// ===================
	// requests to send events and app installs to webservice
	// ===================
	
	public class sendAdEventsAsyncTask extends AsyncTask<Object, Void, Void> {
		
	    /**
	     * Builds the payload under the lock and posts it outside the lock, so SDK calls are not
	     * blocked by the network. Only "ACK" clears the batch, and anything else keeps it for the
	     * next publish. The finally block clears the in-progress flag.
	     */
	    protected Void doInBackground( Object ... p ) {
	    	
	    	try {
		    	List<NameValuePair> values = new ArrayList<NameValuePair>();
		    	
		    	synchronized( DefaultAFAdSDK.this ) {
		    		
		    		if( mSendingEvents != null &&
		    			!mSendingEvents.isEmpty() ) {
		    			
		    			values = insertDeviceValues( values );
		    			
		                JSONArray eventsArray = new JSONArray();
		    			try {
		    				// "t" is the send time in seconds minus the event's stored timestamp.
		    				long time = System.currentTimeMillis() / 1000;
		    				Iterator<TrackedEvent> iterator = mSendingEvents.iterator();
		        			while( iterator.hasNext() ) {
		        				TrackedEvent event = iterator.next();
		        				JSONObject eventJson = new JSONObject();
		        				eventJson.put( "e",  event.getEventType() );
		        				eventJson.put( "t",  time - event.getTimestamp() );
		        				eventJson.put( "ta", event.getParameters().get( "target_app_id" ) );
		        				eventJson.put( "campaignid", event.getParameters().get( "campaign_id" ) );
		        				eventJson.put( "fmt", event.getParameters().get( "ad_format" ) );
		        				eventsArray.put( eventJson );
		        			}
		    			}
		    			catch( Exception e ) {
		    				af_Log.e( CLASS_TAG, "exception packaging ad event: " + e.toString() );
		    			}
		                // A packaging error still sends the events added to the array so far.
		                values.add( new BasicNameValuePair( "events", eventsArray.toString() ) );
		            }
		        	else {
		        		return null;
		        	}
		    	}
		    	
		    	af_Log.d( CLASS_TAG, "send ad events to webservice" );
		    	
		        String ret = af_Network.postRequest( "https://events.adsdk.example/ws/sdk/generic/v2/processevents.php", values );
		        if( ret != null && 
		           !ret.equals( "ACK" ) ) {
		        	af_Log.e( CLASS_TAG, "webservice responded: " + ret );
		        }
		        
		        if( ret != null &&
		        	ret.equals( "ACK" ) ) {
		        	
		        	synchronized( DefaultAFAdSDK.this ) {
			        	// successfully sent to server
			        	mSendingEvents.clear();
			        	saveEvents();
			        	
			        	af_Log.d( CLASS_TAG, "ad events sent successfully" );
		        	}
		        }
	    	}
	    	catch( RuntimeException e ) {
	    		af_Log.e( CLASS_TAG, "exception publishing ad events: " + e.toString() );
	    	}
	    	finally {
		    	synchronized( DefaultAFAdSDK.this ) {
		        	mIsSendingEventsNow = false;
		    	}
	    	}
	    	
	    	return null;
	    }
	}
	
	public class sendAppInstallsAsyncTask extends AsyncTask<Object, Void, Void> {
		
	    /**
	     * Recomputes the device type and density the same way generateURL does. It then reports
	     * the first sending install through a GET callback carrying the app id, the device ID as
	     * idfa, and d_n. Only "OK" counts: the app moves to mReportedAppInstalls once and leaves
	     * the sending list. Other responses and runtime errors clear the in-progress flag, so the
	     * verifier resends the same entry.
	     */
	    protected Void doInBackground( Object ... p ) {
	    	
	    	try {
		    	String callbackURL = "";
		    	
		    	String strDensity = "ldpi";
				String strDeviceType = "phone";
		    	
		    	try {
					WindowManager wm = (WindowManager)( mContext.getSystemService( Context.WINDOW_SERVICE ) );
					if( wm != null ) {
						Display display = wm.getDefaultDisplay();
						if( display != null ) {
							
							DisplayMetrics dm = new DisplayMetrics();
							display.getMetrics( dm );
							
							switch( dm.densityDpi ) {
								case DisplayMetrics.DENSITY_LOW:
									strDensity = "ldpi";
									break;
									
								case DisplayMetrics.DENSITY_MEDIUM:
									strDensity = "mdpi";
									break;
									
								case DisplayMetrics.DENSITY_TV:
									strDensity = "tv";
									break;
									
								case DisplayMetrics.DENSITY_HIGH:
									strDensity = "hdpi";
									break;
									
								case DisplayMetrics.DENSITY_XHIGH:
									strDensity = "xhdpi";
									break;

								case DisplayMetrics.DENSITY_400:
									strDensity = "400";
									break;

								case DisplayMetrics.DENSITY_XXHIGH:
									strDensity = "xxhdpi";
									break;
									
								case DisplayMetrics.DENSITY_XXXHIGH:
									strDensity = "xxxhdpi";
									break;
							}
							
							double x = Math.pow( dm.widthPixels / dm.xdpi, 2 );
							double y = Math.pow( dm.heightPixels / dm.ydpi, 2 );
							Double fInches = Math.sqrt( x + y );
							if( fInches >= 6.5 &&
								AFUtils.areLandscapeAdsAllowed() ) {
								strDeviceType = "tablet";
							}
						}
					}
				}
				catch( Exception e ) {
					// eat exception
				}
		    	
		    	synchronized( DefaultAFAdSDK.this ) {
		    		
		    		String param = "source=adsdk&auto=1&appid=";
		    		
		    		if( mSendingAppInstalls != null &&
		    			!mSendingAppInstalls.isEmpty() ) {
		    			
		    			// The query carries the app id, mDeviceUUID and the "type;density" pair.
		    			callbackURL = "https://callback.adsdk.example/callback.php" + "?" + param + mSendingAppInstalls.get( 0 ).getAppId() + "&idfa=" + mDeviceUUID + "&d_n=" + strDeviceType + ";" + strDensity;
		            }
		        	else {
		        		return null;
		        	}
		    	}
		    	
		    	af_Log.e( CLASS_TAG, "send app install to webservice" );
		    	
		    	String ret = af_Network.getRequest( callbackURL );
		        if( ret != null &&
		           !ret.equals( "OK" ) ) {
		        	af_Log.e( CLASS_TAG, "webservice responded: " + ret );
		        }
		        
		        if( ret != null &&
		            ret.equals( "OK" ) ) {
		        	
		        	synchronized( DefaultAFAdSDK.this ) {
		            	
		                // successfully sent to server
		        		boolean bAlreadyListed = false;
		    			for( int i = 0; 
		    					!bAlreadyListed &&
		    					i < mReportedAppInstalls.size(); 
		    					i++ ) {
		    				try {
		    					TrackedAppInstall reportedApp = mReportedAppInstalls.get( i );
		    					if( reportedApp.getAppPackageName().equals( mSendingAppInstalls.get( 0 ).getAppPackageName() ) ) {
		    						bAlreadyListed = true;
		    					}
		    				}
		    				catch( Exception e ) {
		    				}
		    			}
		    			if( ! bAlreadyListed ) {
		    				mReportedAppInstalls.add( mSendingAppInstalls.get( 0 ) );
		    			}
		            	
		                // Removed only after being added to the reported list, so a reported
		                // package cannot be tracked again.
		                mSendingAppInstalls.remove( 0 );
		                saveEvents();
		                
		                mIsSendingAppInstalls = false;
		                
		                af_Log.e( CLASS_TAG, "app installs sent successfully" );
		        	}
		        }
		        else {
		        	synchronized( DefaultAFAdSDK.this ) {
		        		mIsSendingAppInstalls = false;
			        	af_Log.e( CLASS_TAG, "error sending app installs, will retry" );
		            }
		        }
		        
	    	}
	    	catch( RuntimeException e ) {
	    		af_Log.e( CLASS_TAG, "exception publishing app install: " + e.toString() );
	    		synchronized( DefaultAFAdSDK.this ) {
	    			mIsSendingAppInstalls = false;
	    		}
	    	}
	    	
	    	return null;
	    }
	}
	
	/**
	 * task to retrieve text strings from server
	 */
	
	public class getTextStringsTask extends AsyncTask<Object, Void, Void> {

		private Context mTextStringsContext;
		
		/**
		 * Keeps the context passed from onStart, used only for reading the locale.
		 */
		public getTextStringsTask( Context c ) {
			mTextStringsContext = c;
		}
		
		/**
		 * Requests the COMMON text set for the device language. If the reply has an object under
		 * that language code with a DOWNLOAD entry, that text becomes the default action button
		 * text for both values of the flag. Any error is logged and the defaults stay.
		 */
		protected Void doInBackground( Object ... params ) {
			
			try {
				String strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getLanguage();
				if( strDeviceLang == null ) {
					strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getDisplayLanguage();
				}
				
				List<NameValuePair> values = new ArrayList<NameValuePair>();

				values.add( new BasicNameValuePair( "lang", strDeviceLang ) );
				values.add( new BasicNameValuePair( "sets", "COMMON" ) );
				
				String ret = af_Network.postRequest( "https://sdk.adsdk.example/ws/generic/dictionary.php", values );
				
				if( ret != null ) {
					JSONObject retJSon = new JSONObject( ret );
					
					if( retJSon.has( strDeviceLang ) ) {
						JSONObject langJSon = retJSon.getJSONObject( strDeviceLang );
						
						if( langJSon.has( "DOWNLOAD" ) ) {
							String ctaString = langJSon.getString( "DOWNLOAD" );
							Log.d( CLASS_TAG, "CTA text: " + ctaString );
							
							// set CTA string
							AFUtils.setDefaultActionButtonText( ctaString, true );
							AFUtils.setDefaultActionButtonText( ctaString, false );
						}
					}
				}
			}
			catch( Exception e ) {
				af_Log.e( CLASS_TAG, "exception getting text strings: " + e.toString() );
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * task to send missed opportunities data to server
	 */
	
	public class sendMissedOpportunitiesAsyncTask extends AsyncTask<Object, Void, Void> {
		
	    /**
	     * Sends the batch and the global flag as a URL-encoded GET query. Success requires a JSON
	     * "error" of 0; the batch and flag are then cleared, and a positive "dttl" sets
	     * mReenableTime to now plus dttl seconds. Example: time 5000 and dttl 3600 give 8600, so
	     * reports are dropped until the clock passes 8600. The finally block clears the
	     * in-progress flag.
	     */
	    protected Void doInBackground( Object ... p ) {
	    	
	    	try {
		    	List<NameValuePair> values = new ArrayList<NameValuePair>();
		    	int serverErrCode = -1;
		    	long dttl = 0;
		    	long time = System.currentTimeMillis() / 1000;
		    	
		    	synchronized( DefaultAFAdSDK.this ) {
		    		
		    		// && binds tighter than ||, so this reads as (a non-null, non-empty batch) or
		    		// the global flag.
		    		if( mMissedOpportunitiesData.mSendingMissedOpportunities != null &&
		    			!mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty() ||
		    			mMissedOpportunitiesData.mGlobalMissedOpportunity ) {
		    			
		    			values = insertDeviceValues( values );
		    			
		    			if( mMissedOpportunitiesData.mGlobalMissedOpportunity ) {
		    				// The global flag is sent as "mo=1"; granular events go in
		    				// "mo_events".
		    				values.add( new BasicNameValuePair( "mo", "1" ) );
		    			}
		    			
		    			if( mMissedOpportunitiesData.mSendingMissedOpportunities != null ) {
		    				JSONArray eventsArray = new JSONArray();
			    			try {
			    				Iterator<TrackedEvent> iterator = mMissedOpportunitiesData.mSendingMissedOpportunities.iterator();
			        			while( iterator.hasNext() ) {
			        				TrackedEvent event = iterator.next();
			        				JSONObject eventJson = new JSONObject();
			        				eventJson.put( "e",  event.getEventType() );
			        				eventJson.put( "t",  time - event.getTimestamp() );
			        				eventJson.put( "ta", event.getParameters().get( "target_app_id" ) );
			        				eventJson.put( "ci", event.getParameters().get( "campaign_id" ) );
			        				eventJson.put( "fmt", event.getParameters().get( "ad_format" ) );
			        				eventsArray.put( eventJson );
			        			}
			    			}
			    			catch( Exception e ) {
			    				af_Log.e( CLASS_TAG, "exception packaging ad event: " + e.toString() );
			    			}
			                values.add( new BasicNameValuePair( "mo_events", eventsArray.toString() ) );
		    			}
		            }
		        	else {
		        		return null;
		        	}
		    	}
		    	
		    	String strParams = "";
		    	try {
		    		for( NameValuePair value : values ) {
		    			if( strParams.length() > 0 ) {
		    				strParams += "&";
		    			}
		    			// Each value is URL-encoded as UTF-8. An exception stops the loop and the
		    			// string built so far is sent.
		    			strParams += value.getName() + "=" + URLEncoder.encode( value.getValue(), "UTF-8" );
		    		}
		    	}
		    	catch( Exception e ) {
		    	}
		    	
		    	af_Log.e( CLASS_TAG, "send missed opportunities to webservice" );
		    	
		    	String ret = af_Network.getRequest( "https://events.adsdk.example/ws/adunit/ops.php" + "?" + strParams );
		        
		    	if( ret != null ) {
		    		af_Log.e( CLASS_TAG, "webservice responded: " + ret );
		        }
		        
		        if( ret != null ) {
		        	
		        	try {
		        		JSONObject retJSon = new JSONObject( ret );
		        		if( retJSon.has( "error" ) ) {
		        			serverErrCode = retJSon.getInt( "error" );
		        		}
		        		if( retJSon.has( "dttl" ) ) {
		        			dttl = retJSon.getLong( "dttl" );
		        		}
		        		af_Log.d( CLASS_TAG, "webservice result: " + serverErrCode );
		        		if( dttl > 0 ) {
		        			af_Log.d( CLASS_TAG, "webservice missed opportunities disable ttl: " + dttl );
		        		}
		        	}
		        	catch( JSONException e ) {
		        		af_Log.d( CLASS_TAG, "webservice is not sending correct JSON." );
		        	}
		        }
		        
		        // serverErrCode stays -1 when there is no reply, the JSON is invalid, or the
		        // "error" key is missing, so the batch is kept.
		        if( serverErrCode == 0 ) {
		        	
		        	synchronized( DefaultAFAdSDK.this ) {
			        	// successfully sent to server
		        		if( dttl > 0 ) {
		        			mMissedOpportunitiesData.mReenableTime = time + dttl; 
		        		}
			        	mMissedOpportunitiesData.mSendingMissedOpportunities.clear();
			        	mMissedOpportunitiesData.mGlobalMissedOpportunity = false;
			        	saveMissedOpportunities();
			        	
			        	af_Log.e( CLASS_TAG, "missed opportunities sent successfully" );
		        	}
		        }
	    	}
	    	catch( RuntimeException e ) {
	    		af_Log.e( CLASS_TAG, "exception publishing missed opportunities: " + e.toString() );
	    	}
	    	finally {
		    	synchronized( DefaultAFAdSDK.this ) {
		        	mIsSendingMissedOpportunitiesNow = false;
		    	}
	    	}
	    	
	    	return null;
	    }
	}
	
	/**
	 * Scheduled on mGlobalMissedOpportunityTimer; runs after 10 s without a successful ad
	 * opportunity.
	 */
	class GlobalMissedOpportunityTimerTask extends TimerTask {
        
        GlobalMissedOpportunityTimerTask () {
        }
        
        public void run () {
        	
        	// Clears the reference under the lock, so handleMissedOpportunitiesWithResult and
        	// onStop see no running timer. addGlobalMissedOpportunity then takes the lock itself.
        	synchronized( DefaultAFAdSDK.this ) {
        		if( mGlobalMissedOpportunityTimer != null ) {
        			mGlobalMissedOpportunityTimer.cancel();
        			mGlobalMissedOpportunityTimer = null;
        		}
        	}
        	
        	addGlobalMissedOpportunity();
        }
	}
	
	/**
	 * Appends eight device and SDK pairs to the given list and returns the same list. Device type
	 * and density are derived as in generateURL.
	 */
	private List<NameValuePair> insertDeviceValues( List<NameValuePair> values ) {
		
		String strDensity = "ldpi";
		String strDeviceType = "phone";
    	
    	try {
			WindowManager wm = (WindowManager)( this.mContext.getSystemService( Context.WINDOW_SERVICE ) );
			if( wm != null ) {
				Display display = wm.getDefaultDisplay();
				if( display != null ) {
					
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics( dm );
					
					switch( dm.densityDpi ) {
						case DisplayMetrics.DENSITY_LOW:
							strDensity = "ldpi";
							break;
							
						case DisplayMetrics.DENSITY_MEDIUM:
							strDensity = "mdpi";
							break;
							
						case DisplayMetrics.DENSITY_TV:
							strDensity = "tv";
							break;
							
						case DisplayMetrics.DENSITY_HIGH:
							strDensity = "hdpi";
							break;
							
						case DisplayMetrics.DENSITY_XHIGH:
							strDensity = "xhdpi";
							break;

						case DisplayMetrics.DENSITY_400:
							strDensity = "400";
							break;

						case DisplayMetrics.DENSITY_XXHIGH:
							strDensity = "xxhdpi";
							break;
							
						case DisplayMetrics.DENSITY_XXXHIGH:
							strDensity = "xxxhdpi";
							break;
					}
					
					double x = Math.pow( dm.widthPixels / dm.xdpi, 2 );
					double y = Math.pow( dm.heightPixels / dm.ydpi, 2 );
					Double fInches = Math.sqrt( x + y );
					if( fInches >= 6.5 &&
						AFUtils.areLandscapeAdsAllowed() ) {
						strDeviceType = "tablet";
					}
				}
			}
		}
		catch( Exception e ) {
			// eat exception
		}
    	
		values.add( new BasicNameValuePair( "platform", "android" ) );
        values.add( new BasicNameValuePair( "d_m", Build.MANUFACTURER + ";" + Build.MODEL ) );
		values.add( new BasicNameValuePair( "d_n", strDeviceType + ";" + strDensity ) );
        values.add( new BasicNameValuePair( "d_o", Build.VERSION.RELEASE ) );
        values.add( new BasicNameValuePair( "deviceid", mDeviceUUID ) );
        // Both deviceid and idfa carry mDeviceUUID.
        values.add( new BasicNameValuePair( "idfa", mDeviceUUID ) );
        values.add( new BasicNameValuePair( "sdktoken", getAPIKey() ) );
        values.add( new BasicNameValuePair( "sdkversion", "2.2.0" ) );
        return values;
	}
	
	// ===================
	// Requesting and Displaying Modal Ads (Sushi or Ura Maki)
	// ===================
	
	AFImageRequestEvents m_sushiAdImageRequestListener = new AFImageRequestEvents() {

		// Called when the images for an app finish. It is ignored unless the app's request is
		// still registered. Otherwise the first ad waiting for that app is removed and shown as
		// Sushi with the request's bitmaps. Display errors, such as another modal already showing,
		// are only logged and the ad is not queued again.
		@Override
		public void onImageRequestSuccess( AFImageRequest request ) {
			synchronized( DefaultAFAdSDK.this ) {
				long appId = request.getAdAppId();
				if( imageRequests.containsKey( Long.valueOf( appId ).toString() ) ) {
					int nAdsWaiting = adsWaitingOnImage.size();
					for( int i = 0; i < nAdsWaiting; i++ ) {
						Ad ad = adsWaitingOnImage.get( i );
						if( ad.getApp().getId() == request.getAdAppId() ) {
							af_Log.d( CLASS_TAG, "image successfully downloaded for ad" );
							// Removing while looping by index is fine here because the loop breaks
							// right after.
							adsWaitingOnImage.remove( ad );
							try {
								attemptModalAdDisplay( DefaultAFAdSDK.this.mContext, 
													   ad, 
													   request.getImageBitmapForUrl( ad.getApp().getIconURL() ), 
													   request.getImageBitmapForUrl( ad.getApp().getScreenShotURLs().get( 0 ) ),
													   Ad.AFFlatAdType.AFFlatAdTypeSushi );
							}
							catch( Exception e ) {
								af_Log.d( CLASS_TAG, "exception calling attemptModalAdDisplay for Sushi:" + e.toString() );
							}
							break;
						}
					}
				}
			}
		}

		// On failure the request is dropped, so a later attempt starts a new download. The ad goes
		// back to matchingModalAds for another request, and delegates hear
		// AFSDKErrorCodeInternetNotReachable.
		@Override
		public void onImageRequestFailure( AFImageRequest request ) {
			synchronized( DefaultAFAdSDK.this ) {
				long appId = request.getAdAppId();
				if( imageRequests.containsKey( Long.valueOf( appId ).toString() ) ) {
					int nAdsWaiting = adsWaitingOnImage.size();
					for( int i = 0; i < nAdsWaiting; i++ ) {
						Ad ad = adsWaitingOnImage.get( i );
						if( ad.getApp().getId() == request.getAdAppId() ) {
							af_Log.d( CLASS_TAG, "failed to download image for modal ad, notify failure" );
							adsWaitingOnImage.remove( ad );
							imageRequests.remove( Long.valueOf( appId ).toString() );
							matchingModalAds.add( ad );
							if( adEventsDelegate != null ) {
								adEventsDelegate.onModalAdFailedToDisplay( AFAdSDKError.AFSDKErrorCodeInternetNotReachable );
							}
							for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
								curDelegate.onModalAdFailedToDisplay( AFAdSDKError.AFSDKErrorCodeInternetNotReachable );
							}
							if( jniFeaturesEnabled ) {
								afadunitnative.onSdkEvent( 5 );
							}
							break;
						}
					}
				}
			}
		}};

	/**
	 * Same flow as the Sushi listener, except that successful images display the ad as UraMaki.
	 */
	AFImageRequestEvents m_uraMakiAdImageRequestListener = new AFImageRequestEvents() {

		@Override
		public void onImageRequestSuccess( AFImageRequest request ) {
			synchronized( DefaultAFAdSDK.this ) {
				long appId = request.getAdAppId();
				if( imageRequests.containsKey( Long.valueOf( appId ).toString() ) ) {
					int nAdsWaiting = adsWaitingOnImage.size();
					for( int i = 0; i < nAdsWaiting; i++ ) {
						Ad ad = adsWaitingOnImage.get( i );
						if( ad.getApp().getId() == request.getAdAppId() ) {
							af_Log.d( CLASS_TAG, "image successfully downloaded for ad" );
							adsWaitingOnImage.remove( ad );
							try {
								attemptModalAdDisplay( DefaultAFAdSDK.this.mContext, 
													   ad, 
													   request.getImageBitmapForUrl( ad.getApp().getIconURL() ), 
													   request.getImageBitmapForUrl( ad.getApp().getScreenShotURLs().get( 0 ) ),
													   Ad.AFFlatAdType.AFFlatAdTypeUraMaki );
							}
							catch( Exception e ) {
								af_Log.d( CLASS_TAG, "exception calling attemptModalAdDisplay for Ura Maki:" + e.toString() );
							}
							break;
						}
					}
				}
			}
		}

		@Override
		public void onImageRequestFailure( AFImageRequest request ) {
			synchronized( DefaultAFAdSDK.this ) {
				long appId = request.getAdAppId();
				if( imageRequests.containsKey( Long.valueOf( appId ).toString() ) ) {
					int nAdsWaiting = adsWaitingOnImage.size();
					for( int i = 0; i < nAdsWaiting; i++ ) {
						Ad ad = adsWaitingOnImage.get( i );
						if( ad.getApp().getId() == request.getAdAppId() ) {
							af_Log.d( CLASS_TAG, "failed to download image for modal ad, notify failure" );
							adsWaitingOnImage.remove( ad );
							imageRequests.remove( Long.valueOf( appId ).toString() );
							matchingModalAds.add( ad );
							if( adEventsDelegate != null ) {
								adEventsDelegate.onModalAdFailedToDisplay( AFAdSDKError.AFSDKErrorCodeInternetNotReachable );
							}
							for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
								curDelegate.onModalAdFailedToDisplay( AFAdSDKError.AFSDKErrorCodeInternetNotReachable );
							}
							if( jniFeaturesEnabled ) {
								afadunitnative.onSdkEvent( 5 );
							}
							break;
						}
					}
				}
			}
		}};

	/**
	 * Clears the flag so the next modal can be shown, then releases the app's images if nothing
	 * else uses them. Remaining matches are not shown automatically; the next request or queue
	 * drain does that.
	 */
	@Override
	public void onModalAdFinished( long nAppId ) {

		synchronized( this ) {
			isModalAdDisplayingNow = false;
			flushAdImageBitmaps( nAppId );
		}
	}
	

	/**
	 * Shows one modal ad. For Sushi and UraMaki the flag is set under the lock before the view is
	 * built on the UI thread, so a second call fails at once even before the first view exists. c
	 * must be an Activity. Other types notify delegates of a bad call without setting the flag.
	 */
	private void attemptModalAdDisplay( final Context c, 
										final Ad ad, 
										final Bitmap iconBitmap,
										final Bitmap screenshotBitmap,
										final Ad.AFFlatAdType adType ) {

		synchronized( this ) {
			
			af_Log.d( CLASS_TAG, "attemptModalAdDisplay (" + adType + ")" );
			
			// AFAdAlreadyDisplayedException reaches the caller; extRequestModalAd maps it to -7.
			if( this.isModalAdDisplayingNow ) {
				throw new AFAdAlreadyDisplayedException();
			}
			
			af_Log.p( CLASS_TAG, "attemptModalAdDisplay: " + System.currentTimeMillis() );
			
			if( adType == Ad.AFFlatAdType.AFFlatAdTypeSushi ) {
				this.isModalAdDisplayingNow = true;
				final DefaultAFAdSDK sdk = this;
				Activity a = (Activity) c;
				a.runOnUiThread(new Runnable(){
					public void run() {
						FrameLayout.LayoutParams params =
				    			new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
									       				  	  FrameLayout.LayoutParams.MATCH_PARENT,
									       				  	  Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
						mModalSushiView =
								new AFSushiView( c, 
												 ad, 
												 iconBitmap, 
												 screenshotBitmap, 
												 sdk );
						Activity a = (Activity) c;
						a.addContentView( mModalSushiView, params );
					}
				});
				
				// A shown ad counts as a successful opportunity and cancels any pending global
				// report.
				handleMissedOpportunitiesWithResult( true, "attemptModalAdDisplay" );
			}
			else if( adType == Ad.AFFlatAdType.AFFlatAdTypeUraMaki ) {
				this.isModalAdDisplayingNow = true;
				final DefaultAFAdSDK sdk = this;
				Activity a = (Activity) c;
				a.runOnUiThread(new Runnable(){
					public void run() {
						FrameLayout.LayoutParams params =
				    			new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
									    				      FrameLayout.LayoutParams.MATCH_PARENT,
									       				   	  Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
						mModalUraMakiView =
								new AFUraMakiView( c, 
											ad, 
											iconBitmap, 
											screenshotBitmap, 
											sdk );
						Activity a = (Activity) c;
						a.addContentView( mModalUraMakiView, params );
					}
				});
				
				handleMissedOpportunitiesWithResult( true, "attemptModalAdDisplay" );
			}
			else {
				// The flag stays clear, so a valid request can still display afterwards.
				if( adEventsDelegate != null ) {
					adEventsDelegate.onModalAdFailedToDisplay( AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall );
				}
				for( AFAdSDKEventsDelegate curDelegate : adEventsDelegateList ) {
					curDelegate.onModalAdFailedToDisplay( AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall );
				}
				if( jniFeaturesEnabled ) {
					afadunitnative.onSdkEvent( 7 );
				}
			}
		}
	}
	
	
	/**
	 * Validates the type, then either queues the request until ads are loaded, or selects one ad
	 * and displays it or waits for its images. With ads loaded but no match, it throws
	 * AFNoAdException.
	 */
	@Override
	public void requestModalAd( AFAdSDKModalType modalType, Context c ) {
				
		if( modalType != AFAdSDKModalType.AFAdSDKModalTypeSushi &&
			 modalType != AFAdSDKModalType.AFAdSDKModalTypeUraMaki ) {
			handleMissedOpportunitiesWithResult( false, "requestModalAd" );
			throw new AfAdRequestBadCallException();
		}
	
		AFAdRequest adRequest = new AFAdRequest( c ).setFlatType( Ad.getFlatAdTypeForModalAd( modalType ) ).setReqStatus( AFAdRequest.AFAdSDKRequestStatus.CREATED );
		
		// Before initialization, or while ads are not loaded, the request is queued and counted as
		// a miss; onDownloadSuccess later serves it.
		if( !this.isInitialized() || !this.areAdsLoaded ) {
			// ads not loaded yet, enqueue for later usage
			adRequestQueue.add( adRequest );
			adRequest.setReqStatus( AFAdRequest.AFAdSDKRequestStatus.QUEUED );
			af_Log.d( CLASS_TAG, "ads not ready yet, request added to queue" );
			handleMissedOpportunitiesWithResult( false, "requestModalAd" );
		}
		else if( this.areAdsLoaded ) {
			
			af_Log.p( CLASS_TAG, "requestModalAd: " + System.currentTimeMillis() );
			
			Ad ad = null;
			// The queue is rebuilt only once it is empty; until then, the remaining entries are
			// taken in order.
			if( this.matchingModalAds == null || 
				this.matchingModalAds.isEmpty() ) {
				this.matchingModalAds = this.adUnit.findMatchingAds( adRequest );
				
				// apply capping
				//
				this.matchingModalAds = applyCapping( this.matchingModalAds, adRequest.getFlatType() );
				
				// filter installed apps
				//
				this.matchingModalAds = filterInstalledApps( this.matchingModalAds );
			}
			if( matchingModalAds != null &&
				 !matchingModalAds.isEmpty() ) {
				ad = this.matchingModalAds.remove();
			}
			
			
			adRequest.setReqStatus( AFAdRequest.AFAdSDKRequestStatus.DEQUEUED );
			
			if( ad != null ) {
				
				synchronized( this ) {
					
					Bitmap screenshotBitmap = null;
					Bitmap iconBitmap = null;
					
					// add capping data
					// 
					mDailyCappingData.addViewForFlatAdType( Ad.getFlatAdTypeForModalAd( modalType ) );
					mDailyCappingData.addViewForApp( ad.getApp().getId() );
					mAllTimeCappingData.addViewForCampaign( ad.getUid() );
					saveCapping();
					
					try {
		            	int nScreenshots = ad.getApp().getScreenShotURLs().size();
		            	if( nScreenshots > 0 ) {
		        			requestAdImageBitmaps( ad, (	Ad.getFlatAdTypeForModalAd( modalType ) == Ad.AFFlatAdType.AFFlatAdTypeUraMaki ) ? 
		        																			m_uraMakiAdImageRequestListener : 
		        																			m_sushiAdImageRequestListener );
		        			screenshotBitmap = getAdImageBitmap( ad, ad.getApp().getScreenShotURLs().get( 0 ) );
		        			iconBitmap = getAdImageBitmap( ad, ad.getApp().getIconURL() );
		        		}
		            }
		            catch( Exception e ) {
		            }
		            
		            // A cached screenshot is enough to display; the icon may still be null.
		            if( screenshotBitmap != null ) {
		            	handleMissedOpportunitiesWithResult( true, "requestModalAd" );
		            	attemptModalAdDisplay( c, 
		            						   ad, 
		            						   iconBitmap, 
		            						   screenshotBitmap,
		            						   Ad.getFlatAdTypeForModalAd( modalType ) );
		            }
		            else {
		                this.adsWaitingOnImage.add( ad );
		            	handleMissedOpportunitiesWithResult( false, "requestModalAd" );
		            }
				}
			}
			
			adRequest.setReqStatus( AFAdRequest.AFAdSDKRequestStatus.TREATED );
			
			
			// No ad after matching, capping and filtering counts as a miss and throws.
			if( ad == null ) {
            	handleMissedOpportunitiesWithResult( false, "requestModalAd" );
				throw new AFNoAdException();
			}
		}
	}
	
	@Override
	public boolean isAModalAdOfTypeAvailable( AFAdSDKModalType modalType ) {
		// A dry run of matching, capping and filtering that leaves matchingModalAds and the view
		// counters untouched, although applyCapping can still record granular missed
		// opportunities. The result is also reported to handleMissedOpportunitiesWithResult.
		boolean bAvailable = false;
		if( this.isInitialized() &&
			 this.areAdsLoaded &&
			 this.adUnit != null ) {
			
			int nAds = 0;
			Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForModalAd( modalType );
			
			AFAdRequest adRequest = new AFAdRequest( this.mContext ).setFlatType( flatType ).setReqStatus( AFAdRequest.AFAdSDKRequestStatus.CREATED );
			Queue<Ad> checkedModalAds = this.adUnit.findMatchingAds( adRequest );
			
			// apply capping
			//
			checkedModalAds = applyCapping( checkedModalAds, adRequest.getFlatType() );

			// filter installed apps
			//
			checkedModalAds = filterInstalledApps( checkedModalAds );
			
			if( checkedModalAds != null ) {
				Iterator<Ad> iterator = checkedModalAds.iterator();
				while( iterator.hasNext() == true ){
					
					Ad modalAd = iterator.next();
					if( modalAd.isAdFormatOfType(flatType) ) {
						nAds++;
					}
				}
			}
			
			bAvailable = ( nAds != 0 );
		}
        
		// note: adRequests number not updated..
		handleMissedOpportunitiesWithResult( bAvailable, "isAModalAdOfTypeAvailable" );
        return bAvailable;
	}
	
	// ===================
	// requesting and displaying Sashimi in-stream ads
	// ===================
	
	private void requestAssetsForInStreamAd( Ad ad ) {
		
		// Starts the image download for an in-stream ad and moves it from the candidate queue to
		// the waiting list, so it is not picked again while its images download.
		if( this.isInitialized() &&
			 this.areAdsLoaded &&
			 ad != null ) {
			
			af_Log.d( CLASS_TAG, "fetch in-stream ad assets for app " + ad.getApp().getDisplayableTitle() );
			
			synchronized( this ) {
				// begin fetching the ad assets
				try {
					requestAdImageBitmaps( ad, m_inStreamAdImageRequestListener );
				}
				catch( Exception e ) {
				}
						
				af_Log.d( CLASS_TAG, "begin downloading ad assets for app "+ ad.getApp().getDisplayableTitle() );		
				this.matchingInStreamAds.remove( ad );
				this.adsWaitingOnImage.add( ad );
			}
		}
	}
	
	
	
	// receiving listener for assets for in-stream ads

	
	AFImageRequestEvents m_inStreamAdImageRequestListener = new AFImageRequestEvents() {

		// On success the first ad waiting for the app moves to displayedInStreamAds, and every
		// active view showing that app gets the icon and screenshot bitmaps.
		@Override
		public void onImageRequestSuccess( AFImageRequest request ) {
			synchronized( DefaultAFAdSDK.this ) {
				
				long appId = request.getAdAppId();
				if( imageRequests.containsKey( Long.valueOf( appId ).toString() ) ) {
					
					int nAdsWaiting = adsWaitingOnImage.size();
					for( int i = 0; i < nAdsWaiting; i++ ) {
						
						Ad ad = adsWaitingOnImage.get( i );
						if( ad.getApp().getId() == request.getAdAppId() ) {
							af_Log.d( CLASS_TAG, "image successfully downloaded for ad" );
							
							// no capping down here:
							// view counts are added when the in-stream ad view is created
							// in sashimiViewForFormat, sashimiViewForSubclass ...
							
							adsWaitingOnImage.remove( ad );
							
							// notify a sashimi view is ready for the app assets
							af_Log.d( CLASS_TAG, "in-stream ad ready for app " + ad.getApp().getDisplayableTitle() );
							
							// add ad to displayed ads list
							displayedInStreamAds.add( ad );
							
							// find corresponding view(s)
							int nActiveSashimiViews = activeSashimiViews.size();
							for( int j = 0; j < nActiveSashimiViews; j++ ) {
								
								AFAdSDKSashimiView checkedView = activeSashimiViews.get( j );
								if( checkedView.getAdAppId() == request.getAdAppId() ) {
									
									Bitmap iconBitmap = getAdImageBitmap( ad, ad.getApp().getIconURL() );
									Bitmap screenshotBitmap = getAdImageBitmap( ad, ad.getApp().getScreenShotURLs().get( 0 ) ); 
									
									af_Log.d( CLASS_TAG, "supply assets to ad for app " + ad.getApp().getDisplayableTitle() );
									
									checkedView.onAssetsReceived( iconBitmap, screenshotBitmap );
								}
							}
							
							handleMissedOpportunitiesWithResult( true, "onImageRequestSuccess" );
							
							break;
						}
					}
				}
			}
		}

		// On failure the request is dropped and the ad goes back to matchingInStreamAds; delegates
		// are not notified.
		@Override
		public void onImageRequestFailure( AFImageRequest request ) {
			synchronized( DefaultAFAdSDK.this ) {
				
				long appId = request.getAdAppId();
				if( imageRequests.containsKey( Long.valueOf( appId ).toString() ) ) {
					
					int nAdsWaiting = adsWaitingOnImage.size();
					for( int i = 0; i < nAdsWaiting; i++ ) {
						Ad ad = adsWaitingOnImage.get( i );
						if( ad.getApp().getId() == request.getAdAppId() ) {
							af_Log.d( CLASS_TAG, "failed to download image for in-stream ad" );
							adsWaitingOnImage.remove( ad );
							imageRequests.remove( Long.valueOf( appId ).toString() );
							matchingInStreamAds.add( ad );
							break;
						}
					}
				}
			}
		}
		
	};
	
	
	
	/**
	 * Counts in-stream ads of the format after capping and filtering. matchingInStreamAds is
	 * refilled from the payload when it is empty. The count also feeds missed-opportunity
	 * handling, and applyCapping may record granular reports.
	 */
	@Override
	public int numberOfSashimiAdsAvailableForFormat( AFAdSDKSashimiFormat format ) {

		synchronized( this ) {
			
			int nAds = 0;
			Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd( format );
			if( flatType != Ad.AFFlatAdType.AFFlatAdTypeInvalid && adUnit != null ) {
				
				boolean isFormatMatchingAndFree;

				// get list if we need to 
				if( matchingInStreamAds == null || 
					matchingInStreamAds.isEmpty() ) {
					
					af_Log.d( CLASS_TAG, "refill in-stream ads" );
					matchingInStreamAds = adUnit.getInStreamAds();
				}
				
				// apply capping
				//
				Queue<Ad> cappedAds = applyCapping( matchingInStreamAds, flatType );

				// filter installed apps
				//
				cappedAds = filterInstalledApps( cappedAds );
				
				Iterator<Ad> iterator = cappedAds.iterator();
				while( iterator.hasNext() == true ){

					Ad stream_ad = iterator.next();
					isFormatMatchingAndFree = stream_ad.isAdFormatOfType( flatType );

					if( isFormatMatchingAndFree ) {
						nAds++;
					}
				}
			}
			
			this.handleMissedOpportunitiesWithResult( nAds > 0, "numberOfSashimiAdsAvailableForFormat" );

			return nAds;
		}
	}
	
	/**
	 * Picks the first ad of the format that passes capping and filtering, builds an AFSashimiView
	 * for it and counts the view. Cached bitmaps are delivered at once; otherwise the assets are
	 * fetched and delivered by the in-stream listener. It returns null for an invalid format, a
	 * missing payload or no matching ad.
	 */
	@Override
	public AFAdSDKSashimiView sashimiViewForFormat( 	AFAdSDKSashimiFormat 	format,
											   	    	AFAdSDK.AFAdSizeProvider 		sizeProvider,
													 	Context 				c ) {

		synchronized( this ) {
			
			AFAdSDKSashimiView sashimiView 				= null;
			Ad.AFFlatAdType 	flatType 					= Ad.getFlatAdTypeForInStreamAd( format );
			
			if( flatType != Ad.AFFlatAdType.AFFlatAdTypeInvalid && adUnit != null ) {
				
				Ad selectedAd = null;
				
				// get list if we need to 
				if( matchingInStreamAds == null || 
					matchingInStreamAds.isEmpty() ) {
					
					af_Log.d( CLASS_TAG, "refill in-stream ads" );
					matchingInStreamAds = adUnit.getInStreamAds();
				}

				// apply capping
				//
				Queue<Ad> cappedAds = applyCapping( matchingInStreamAds, flatType );

				// filter installed apps
				//
				cappedAds = filterInstalledApps( cappedAds );
				
				// search for an available Ad
				Iterator<Ad> iterator = cappedAds.iterator();
				while( iterator.hasNext() ) {
					Ad stream_ad = iterator.next();
					if( stream_ad.isAdFormatOfType( flatType ) ) {
						selectedAd = stream_ad;
						break;
					}
				}
				
				if( selectedAd != null ) {
					
					Ad ad = selectedAd;
					
					Bitmap iconBitmap = getAdImageBitmap( ad, ad.getApp().getIconURL() );
					Bitmap screenshotBitmap = getAdImageBitmap( ad, ad.getApp().getScreenShotURLs().get( 0 ) );
					
					// create the view
					sashimiView = new AFSashimiView(c, ad, sizeProvider);
					activeSashimiViews.add( sashimiView );
					
					sashimiView.setTitleText( ad.getApp().getDisplayableTitle() );
					sashimiView.setCategoryText( ad.getApp().getCategory() );
					sashimiView.setTaglineText( ad.getApp().getTagline() );
					
					String strPrice = ad.getApp().getPrice();
					if( strPrice == null || strPrice.equalsIgnoreCase( "0" ) ) {
						strPrice = AFUtils.getFreePriceText();
					}
					sashimiView.setPriceText( strPrice );
					
					sashimiView.setAppDetails( ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), flatType, this );
					
					// add capping data
					// 
					mDailyCappingData.addViewForFlatAdType( flatType );
					mDailyCappingData.addViewForApp( ad.getApp().getId() );
					mAllTimeCappingData.addViewForCampaign( ad.getUid() );
					saveCapping();
					
					
					// Both bitmaps must be cached to skip the download.
					if( iconBitmap != null &&
						screenshotBitmap != null ) {
						// assets are already available
						matchingInStreamAds.remove( ad );
						displayedInStreamAds.add( ad );
						// Sashimi_gm views receive only the icon.
						if( flatType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm ){
							sashimiView.onAssetsReceived( iconBitmap, null );
						}else{
							sashimiView.onAssetsReceived( iconBitmap, screenshotBitmap );
						}

						handleMissedOpportunitiesWithResult( true, "sashimiViewForFormat" );
					}
					else {

						// begin fetching the ad assets
						requestAssetsForInStreamAd( ad );
						
						handleMissedOpportunitiesWithResult( false, "sashimiViewForFormat" );
					}
				}
			}

			return sashimiView;
		}
	}
	
	/**
	 * Like sashimiViewForFormat, but builds the view from the given class and always uses the
	 * Sashimi_c type. Any failure returns null.
	 */
	@Override
	public AFAdSDKSashimiView sashimiViewForSubclass( Class<?> clazz, AFAdSDK.AFAdSizeProvider sizeProvider, Context c ) {
		
		synchronized( this ) {
			
			AFAdSDKSashimiView sashimiView = null;
			
			// custom in-stream views can only be used for the Sashimi_c type
			Ad.AFFlatAdType flatType = Ad.AFFlatAdType.AFFlatAdTypeSashimi_c;

			try {
				
				// getConstructor needs a public constructor taking (Context, AFAdSizeProvider). A
				// class without one throws NoSuchMethodException into the catch, which returns
				// null.
				Constructor<?> ctor = clazz.getConstructor( Context.class, AFAdSDK.AFAdSizeProvider.class );
				if( ctor != null ) {
	
					// get list if we need to 
					if( matchingInStreamAds == null || 
						matchingInStreamAds.isEmpty() ) {
						
						af_Log.d( CLASS_TAG, "refill in-stream ads" );
						matchingInStreamAds = adUnit.getInStreamAds();
					}
					
					// apply capping
					//
					Queue<Ad> cappedAds = applyCapping( matchingInStreamAds, flatType );

					// filter installed apps
					//
					cappedAds = filterInstalledApps( cappedAds );
					
					// search for an available Ad
					Ad ad = null;
					Iterator<Ad> iterator = cappedAds.iterator();
					while( iterator.hasNext() ) {
						Ad stream_ad = iterator.next();
						if( stream_ad.isAdFormatOfType( flatType ) ) {
							ad = stream_ad;
							break;
						}
					}
					
					if( ad != null ) {

						Bitmap iconBitmap = getAdImageBitmap( ad, ad.getApp().getIconURL() );
						Bitmap screenshotBitmap = getAdImageBitmap( ad, ad.getApp().getScreenShotURLs().get( 0 ) );
						
						// create the view
						sashimiView = (AFAdSDKSashimiView) ctor.newInstance( c, sizeProvider );
						activeSashimiViews.add( sashimiView );
						
						sashimiView.setTitleText( ad.getApp().getDisplayableTitle() );
						sashimiView.setCategoryText( ad.getApp().getCategory() );
						sashimiView.setTaglineText( ad.getApp().getTagline() );
						
						String strPrice = ad.getApp().getPrice();
						if( strPrice == null || strPrice.equalsIgnoreCase( "0" ) ) {
							strPrice = AFUtils.getFreePriceText();
						}
						sashimiView.setPriceText( strPrice );
						
						sashimiView.setAppDetails( ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), flatType, this );

						// add capping data
						// 
						mDailyCappingData.addViewForFlatAdType( flatType );
						mDailyCappingData.addViewForApp( ad.getApp().getId() );
						mAllTimeCappingData.addViewForCampaign( ad.getUid() );
						saveCapping();
						
						if( iconBitmap != null &&
							screenshotBitmap != null ) {
							// assets are already available
							matchingInStreamAds.remove( ad );
							displayedInStreamAds.add( ad );
							sashimiView.onAssetsReceived( iconBitmap, screenshotBitmap );
							
							handleMissedOpportunitiesWithResult( true, "sashimiViewForSubclass" );
						}
						else {
							
							// begin fetching the ad assets
							requestAssetsForInStreamAd( ad );
							
							handleMissedOpportunitiesWithResult( false, "sashimiViewForSubclass" );
						}
					}
					else {
						af_Log.d( CLASS_TAG, "sashimiViewForSubclass: no ad found for AFFlatAdType.AFFlatAdTypeSashimi_c" );
					}
				}
				else {
					af_Log.d( CLASS_TAG, "sashimiViewForSubclass: constructor not found" );
				}
			}
			catch( Exception e ) {
				af_Log.d( CLASS_TAG, "sashimiViewForSubclass: exception: " + e.toString() );
				sashimiView = null;
			}

			return sashimiView;
			
		}
	}
	
	
	/**
	 * Unregisters a view, tracks its dismissal, finishes and cleans it up, then releases its ad
	 * and the app's images if nothing else uses them.
	 */
	@Override
	public void releaseSashimiView( AFAdSDKSashimiView view ) {

		synchronized( this ) {
			if( view != null ) {
				
				try {
					long nAppId = view.getAdAppId();
					
					// find view
					int nActiveSashimiViews = activeSashimiViews.size();
					AFAdSDKSashimiView releasedView = null;
					// Matched by app id, so the last active view for the same app is removed,
					// which may be a different object from view when two views show one app.
					for( int j = 0; j < nActiveSashimiViews; j++ ) {
						AFAdSDKSashimiView checkedView = activeSashimiViews.get( j );
						if( checkedView.getAdAppId() == nAppId ) {
							releasedView = checkedView;
						}
					}
	
					// release
					if( releasedView != null ) {
						af_Log.d( CLASS_TAG, "release view for AppID " + nAppId );
						activeSashimiViews.remove( releasedView );
					}
					// These calls act on the passed view whether or not it was found in the active
					// list.
					view.trackDismissal( false );
					view.finish();
					view.internalCleanup();
					
					
					// find ad
					Ad releasedAd = null;
					int nDisplayedInStreamAds = displayedInStreamAds.size();
					for( int j = 0; j < nDisplayedInStreamAds; j++ ) {
						Ad checkedAd = displayedInStreamAds.get( j );
						if( checkedAd.getApp().getId() == nAppId ) {
							releasedAd = checkedAd;
						}
					}
					// release
					if( releasedAd != null ) {
						af_Log.d( CLASS_TAG, "release in-stream ad assets for AppID " + nAppId );
						displayedInStreamAds.remove( releasedAd );
						// Runs after the ad is removed, so displayedInStreamAds no longer holds it
						// during the check.
						flushAdImageBitmaps( nAppId );
					}

				}
				catch( Exception e ) {
				}
				
			}
		}
	}
	
	
	// ===================
	// Event Tracking Helpers (for sub activities)
	// ===================
	@Override
	public void registerContext(Context c){
		// Keyed by simple class name, so a second instance of the same activity class replaces the
		// first.
		String contextName = c.getClass().getSimpleName();
		m_appContexts.put(contextName, c);
	}
	
	@Override
	public void unRegisterContext(Context c){
		String contextName = c.getClass().getSimpleName();
		m_appContexts.remove(contextName);
	}
	
	/**
	 * Returns null when no context is registered under that name.
	 */
	@Override
	public Context getContext(String contextClassName){
		Context context = null;
		try {
			context = this.m_appContexts.get(contextClassName);
		} catch (Exception e) {
		}
		return context;
	}
	
	// ===========================================
	// JNI internal calls (for the JNI layer only)
	// ===========================================
	
	public void reportSDKEventToJNI(int nSdkEvent) {
		// Passes the event code on only when JNI features were enabled.
		if( jniFeaturesEnabled ) {
			afadunitnative.onSdkEvent(nSdkEvent);
		}
	}

	/**
	 * Turns on forwarding to afadunitnative; no method in this class turns it off.
	 */
	public void extEnableJNIFeatures() {
		af_Log.d( CLASS_TAG, "enable JNI features" );
		jniFeaturesEnabled = true;
	}
	
	public void extSetAPIKey(String strApiKey) {
		this.setAPIKey(strApiKey);
	}

	/**
	 * Any value other than "0", compared case-insensitively, enables debug mode.
	 */
	public void extSetDebugModeEnabled(String strEnabled) {
		this.setDebugModeEnabled( ! strEnabled.equalsIgnoreCase( "0" ) );
	}

	/**
	 * Uses the stored context, so setAppContext must have been called first.
	 */
	public void extPrepare() {
		this.prepare(this.mContext);
	}

	public String extGetUserValue() {
		return this.mExtUserValue;
	}
	
	public void extSetUserValue(String strUserValue) {
		this.mExtUserValue = strUserValue;
	}

	/**
	 * Returns 1 for true and 0 for false.
	 */
	public Integer extAreAdsLoaded() {
		return ( this.areAdsLoaded() ? 1 : 0 );
	}

	public Integer extIsModalAdDisplayingNow() {
		return ( this.isModalAdDisplayingNow() ? 1 : 0 );
	}
	
	/**
	 * Returns 1 when available; an unknown type string returns 0.
	 */
	public Integer extIsAModalAdOfTypeAvailable(String strModalAdType) {
		synchronized(this) {
			Integer n = 0;
			
			if(strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi")) {
				n = ( this.isAModalAdOfTypeAvailable( AFAdSDKModalType.AFAdSDKModalTypeSushi ) ? 1 : 0 );
			} else if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")) {
				n = ( this.isAModalAdOfTypeAvailable( AFAdSDKModalType.AFAdSDKModalTypeUraMaki ) ? 1 : 0 );
			}
			
			return n;
		}
	}
	
	/**
	 * Result codes: 0 when a request was made (it may still wait for images), -2 when not
	 * initialized or without a context, -3 when offline, -5 when no ad is available, -6 for a bad
	 * type, -7 when a modal is already showing, and -1 for other failures.
	 */
	public Integer extRequestModalAd(String strModalAdType){
		synchronized(this) {

			Integer result = 0;
			
			if(!this.isInitialized() || this.mContext == null) {
				// sdk not initialized or context was not set
				result = -2;
			}
			else if( !AFNetwork.checkInternetConnection( this.mContext ) ) {
				// network.. not reachable
				result = -3;
			}
			else {
				
				try {
					if(strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi")){
						// only for sushi
						if( this.isAModalAdOfTypeAvailable( AFAdSDKModalType.AFAdSDKModalTypeSushi ) ) {
							this.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi, this.mContext);
						} else {
							result = -5;
						}
					} else if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")){
						// only uramaki 
						if( this.isAModalAdOfTypeAvailable( AFAdSDKModalType.AFAdSDKModalTypeUraMaki ) ) {
							this.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeUraMaki, this.mContext);
						} else {
							result = -5;
						}
					} else 	{
						result = -6;
					}
				}
				catch (AfAdRequestBadCallException e) {
					result = -6;
				}
				catch (AFAdAlreadyDisplayedException e) {
					result = -7;
				}
				catch (Exception e) {
					// Includes AFNoAdException and the ClassCastException raised when mContext is
					// not an Activity.
					result = -1;
				}
			}
			
			return result;
	    }
	}
		
	/**
	 * Runs each scheduled download on the timer thread.
	 */
	public class AdUnitDownloadTimerTask extends TimerTask {
        
        public void run () {
            // When offline, the exception is swallowed and no download task starts;
            // onNetworkConnectivityChange can start downloads again only while getAdUnit() is
            // null.
            try {
                tryAdUnitDownload();
            }
            catch( Exception e ) {
            	// eat exception
            }
        }
	}
}
