/*
 * Runs the ad unit's network work. It offers a blocking GET helper, a connectivity check with a
 * receiver, and two AsyncTasks that run requests off the main thread and report back on it.
 * LibInitAsyncTask checks connectivity and expects HTTP 200 from the init URL.
 * DownloadAdsAsyncTask fetches the payload and routes the result to AFAdSDKDownloadEvents. onStart
 * and onStop share the static context and receiver, so each onStart needs its onStop before the
 * next onStart.
 */
package com.norvinex.adUnitJAR.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.norvinex.adUnitJAR.exceptions.AFNoInternetException;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKDownloadEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateDownloadEvents;
import com.norvinex.appbooster.jar.af_Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AFNetwork Class for the network calls of the ad unit: library init, ad unit
 * download and the watch of the network connectivity.
 */
public class AFNetwork {

	private static final String CLASS_TAG = "AFAdSDK.AFNetwork";

	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * Kept so that onStop unregisters the receiver on the same context it was registered with.
	 */
	private static Context m_context;
	private static BroadcastReceiver m_connectivityReceiver;

	/**
	 * Result of an HTTP request: the HTTP status code and the response body
	 */
	public static class HttpReturnInfo {

		private int m_nHttpErrorCode;
		/**
		 * Null when the connection gives no stream to read.
		 */
		private String m_strResponse;

		public int getHttpErrorCode() {
			return m_nHttpErrorCode;
		}
	}

	/**
	 * @return true if the device has a connected network
	 */
	public static boolean checkInternetConnection( Context c ) {

		ConnectivityManager cm = (ConnectivityManager) c.getSystemService( Context.CONNECTIVITY_SERVICE );
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return ( networkInfo != null && networkInfo.isConnected() );
	}

	/**
	 * Make a GET request to the given URL
	 *
	 * @return The HTTP status code and the response body
	 */
	public static HttpReturnInfo getRequest( String strURL ) throws IOException {

		HttpReturnInfo info = new HttpReturnInfo();
		HttpURLConnection connection = (HttpURLConnection) new URL( strURL ).openConnection();
		try {
			connection.setConnectTimeout( TIMEOUT_MILLIS );
			connection.setReadTimeout( TIMEOUT_MILLIS );
			info.m_nHttpErrorCode = connection.getResponseCode();

			// From 400 up, the body is on the error stream, which can be null; m_strResponse then
			// stays null.
			InputStream is = ( info.m_nHttpErrorCode < 400 ) ? connection.getInputStream() : connection.getErrorStream();
			if( is != null ) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[ 4096 ];
				int n;
				while( ( n = is.read( buffer ) ) != -1 ) {
					bos.write( buffer, 0, n );
				}
				is.close();
				// All bytes are gathered first and decoded once, so a UTF-8 character split across
				// two reads still decodes correctly.
				info.m_strResponse = bos.toString( "UTF-8" );
			}
		}
		finally {
			// Runs on success and on any IOException; the exception still reaches the caller.
			connection.disconnect();
		}
		return info;
	}

	/**
	 * Watch the network connectivity and report its changes to the SDK
	 */
	public static void onStart( Context c, final AFAdSDKPrivateDownloadEvents listener ) {

		m_context = c;
		m_connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ) {
				// Runs on the main thread for each connectivity broadcast and reports the current
				// state, not just that something changed.
				listener.onNetworkConnectivityChange( checkInternetConnection( context ) );
			}
		};
		c.registerReceiver( m_connectivityReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
	}

	/**
	 * Stop watching the network connectivity
	 */
	public static void onStop() {

		// Has no effect without a prior onStart, so a second onStop does nothing.
		if( m_connectivityReceiver != null ) {
			m_context.unregisterReceiver( m_connectivityReceiver );
			m_connectivityReceiver = null;
			m_context = null;
		}
	}

	/**
	 * Initialize the ad unit library: check that the ad unit server answers
	 */
	public static class LibInitAsyncTask extends AsyncTask<String, Void, Exception> {

		private AFAdSDKPrivateDownloadEvents m_listener;
		private Context m_context;

		public LibInitAsyncTask( AFAdSDKPrivateDownloadEvents listener, Context c ) {
			m_listener = listener;
			m_context = c;
		}

		@Override
		protected Exception doInBackground( String... urls ) {

			// Failures are returned rather than thrown, so onPostExecute can hand them to the
			// listener on the main thread; null means success.
			if( !checkInternetConnection( m_context ) ) {
				return new AFNoInternetException();
			}
			try {
				// Only urls[0] is used. A call with no URL throws inside the try and is reported
				// as that exception.
				HttpReturnInfo info = getRequest( urls[ 0 ] );
				// Any code other than 200 counts as failure, even another 2xx code such as 204.
				if( info.getHttpErrorCode() != HttpURLConnection.HTTP_OK ) {
					return new IOException( "HTTP error " + info.getHttpErrorCode() + " from " + urls[ 0 ] );
				}
			}
			catch( Exception e ) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute( Exception ex ) {

			if( ex == null ) {
				m_listener.onLibInitTaskSuccess();
			}
			else {
				af_Log.d( CLASS_TAG, "ad unit lib init failed: " + ex.toString() );
				m_listener.onLibInitTaskFailure( ex );
			}
		}
	}

	/**
	 * Download the ad unit payload
	 */
	public static class DownloadAdsAsyncTask extends AsyncTask<String, Void, HttpReturnInfo> {

		private AFAdSDKDownloadEvents m_listener;
		/**
		 * doInBackground can return only the info, so the exception is kept here and a null info
		 * marks that case.
		 */
		private Exception m_exception;

		public DownloadAdsAsyncTask( AFAdSDKDownloadEvents listener ) {
			m_listener = listener;
		}

		@Override
		protected HttpReturnInfo doInBackground( String... urls ) {

			try {
				return getRequest( urls[ 0 ] );
			}
			catch( Exception e ) {
				m_exception = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute( HttpReturnInfo info ) {

			// 0 stands for no HTTP answer; it is passed to onDownloadTaskEnd after an exception.
			int nHttpRetCode = ( info != null ) ? info.getHttpErrorCode() : 0;
			// A RuntimeException from the listener is only logged, so onDownloadTaskEnd below
			// still runs.
			try {
				if( info == null ) {
					m_listener.onDownloadException( m_exception );
				}
				else if( nHttpRetCode == HttpURLConnection.HTTP_OK ) {
					m_listener.onDownloadSuccess( info.m_strResponse );
				}
				else {
					m_listener.onDownloadFailure( nHttpRetCode );
				}
			}
			catch( RuntimeException e ) {
				af_Log.e( CLASS_TAG, "ad unit download ended with: " + e.toString() );
			}
			m_listener.onDownloadTaskEnd( nHttpRetCode );
		}

		/**
		 * Runs instead of onPostExecute once the task is cancelled, so onDownloadTaskEnd is not
		 * called in that case.
		 */
		@Override
		protected void onCancelled() {

			try {
				m_listener.onDownloadCancelled();
			}
			catch( RuntimeException e ) {
				af_Log.e( CLASS_TAG, "ad unit download cancelled: " + e.toString() );
			}
		}
	}
}
