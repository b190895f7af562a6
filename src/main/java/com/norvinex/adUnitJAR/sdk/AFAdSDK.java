/*
 * Declares the SDK's public contract: chaining setters that return the SDK, lifecycle calls, modal
 * ad requests and in-stream view creation. It also holds the nested enums and size types those
 * calls take. AFAdSDKError gives a message per error code and can format it on demand.
 * AFSDKFactory.getAFAdSDK returns an implementation.
 */
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;

import java.util.List;

public interface AFAdSDK {
	
	public enum AFAdSDKModalType {
		AFAdSDKModalTypeSushi,
		AFAdSDKModalTypeUraMaki
	}
	
	public enum AFAdSDKSashimiFormat {
		AFAdSDKSashimiFormatMinimal,
		AFAdSDKSashimiFormatExtended
	}
	
	public enum AFAdSDKFeature {
		AFSDKFeatureEngage,
		AFSDKFeatureMonetization
	}
	
	public enum AFAdSDKError {
		AFSDKErrorCodeInternetNotReachable			( "The internet is not reachable" ),
		AFSDKErrorCodeAdvertisingBadCall			( "Bad call to the advertising API" ),
		AFSDKErrorCodeAdvertisingCanceledByDeveloper	( "The ad request was canceled by the developer" ),
		AFSDKErrorCodeAdDisplayBadURLError			( "The ad could not be displayed, bad URL: %s" );
		
		/**
		 * Kept apart from description so that each replaceInDescription formats the untouched
		 * text. With "bad URL: %s", passing "a" and then "b" gives "bad URL: b", not text built on
		 * top of "bad URL: a".
		 */
		private final String 	descriptionFormat;
		private String 			description;
		
		private AFAdSDKError( String description ) {
			this.descriptionFormat = description;
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}
		
		/**
		 * Each enum constant is one shared object, so the formatted text stays on it for every
		 * later getDescription until the next call replaces it. Descriptions without %s come back
		 * unchanged.
		 */
		public AFAdSDKError replaceInDescription( String value ) {
			this.description = String.format( this.descriptionFormat, value );
			return this;
		}
	}
	
	/**
	 * A plain mutable width and height pair, returned by the AFAdSizeProvider passed to the
	 * sashimi view methods.
	 */
	public static class AFAdSize {
		public int width;
		public int height;
		
		public AFAdSize( int width, int height ) {
			this.width = width;
			this.height = height;
		}
	}
	
	public interface AFAdSizeProvider {
		public AFAdSize provideSize();
	}
	
	public String getAPIKey();
	public AFAdSDK setAPIKey( String apiKey );
	public String getAPISecret();
	public AFAdSDK setAPISecret( String apiSecret );
	
	public boolean isDebugModeEnabled();
	public AFAdSDK setDebugModeEnabled( boolean use );
	public boolean isVerboseLoggingEnabled();
	public AFAdSDK setVerboseLoggingEnabled( boolean use );
	
	public AFAdSDK setFeatures( List<AFAdSDKFeature> features );
	
	public AFAdSDKEventsDelegate getEventsDelegate();
	public AFAdSDK setEventsDelegate( AFAdSDKEventsDelegate theDelegate );
	public AFAdSDK addEventsDelegate( AFAdSDKEventsDelegate theDelegate );
	public void removeEventsDelegate( AFAdSDKEventsDelegate theDelegate );
	
	public String getSDKVersion();
	
	public AFAdSDK setAppContext( Context c );
	public void prepare( Context c );
	public boolean isInitialized();
	public boolean areAdsLoaded();
	
	public void onStart( Context c );
	public void onStop();
	
	public void requestModalAd( AFAdSDKModalType modalType, Context c );
	public boolean isAModalAdOfTypeAvailable( AFAdSDKModalType modalType );
	public boolean cancelAllPendingAdRequests( AFAdSDKModalType modalType );
	public boolean isModalAdDisplayingNow();
	
	public int numberOfSashimiAdsAvailableForFormat( AFAdSDKSashimiFormat format );
	public AFAdSDKSashimiView sashimiViewForFormat( AFAdSDKSashimiFormat format, AFAdSizeProvider sizeProvider, Context c );
	public AFAdSDKSashimiView sashimiViewForSubclass( Class<?> clazz, AFAdSizeProvider sizeProvider, Context c );
	public void releaseSashimiView( AFAdSDKSashimiView view );
	
	public void registerContext( Context c );
	public void unRegisterContext( Context c );
	public Context getContext( String contextClassName );
}
