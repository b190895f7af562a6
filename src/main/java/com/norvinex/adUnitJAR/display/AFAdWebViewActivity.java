/*
 * Shows a modal HTML ad full screen in a WebView with JavaScript turned on, and reports its
 * lifecycle to the SDK's events delegate and to each delegate in the SDK's delegate list. The HTML
 * comes from the launching Intent's "htmlStr" extra. onCreate only reads that HTML and the
 * delegate; the first onResume builds the WebView, reports pre-display and loads the page. After
 * that, events come from the page's JavaScript, which goes through JavaScriptInterface and the
 * handler, and from WebViewClient callbacks for load errors, link clicks and page completion. Both
 * the dismissed path and the error path finish the activity.
 */
package com.norvinex.adUnitJAR.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFAdSDKMsgs;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.adUnitJAR.utils.AFNetwork.HttpReturnInfo;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;

import java.io.IOException;
import java.util.List;

public class AFAdWebViewActivity extends Activity {

	/****************************************************************************/
	/*******				CONSTANTS						************************/
	/****************************************************************************/

	private final static String					CLASS_TAG									= "AFAdSDK." + "AFAdWebViewActivity";

	/**
	 * This margin is applied on each side, so the size calculation doubles it.
	 */
	private static final int					WEBVIEW_WIDTH_MARGIN_PERCENT				= 1;

	private static final int					WEBVIEW_HEIGHT_MARGIN_PERCENT				= 1;


	/****************************************************************************/
	/*******				PRIVATE MEMBERS					************************/
	/****************************************************************************/

	private WebView 							mWebView;

	/**
	 * Null if the Intent has no "htmlStr" extra.
	 */
	private String 								cachedHtml;

	/**
	 * This delegate is notified first, before any delegate in the SDK's list.
	 */
	private AFAdSDKEventsDelegate 				adEventsDelegate;

	private String 								adAppTitle;
	private String 								adAppScreenShotURL;
	private String 								adAppPrice;

	/**
	 * Bridge calls from the page arrive off the UI thread; this handler belongs to the thread that
	 * built the activity, so delegate callbacks run there.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String action = msg.getData().getString("action");
			// Messages with no action, or with an unknown action name, are dropped.
			if (action==null || action.length()==0)
				return;
			if (action.equals("adPreDisplay")) {
				onAdPreDisplay();
			} else if (action.equals("adDisplayed")) {
				onAdDisplayed();
			} else if (action.equals("adPreDismiss")) {
				onAdPreDismiss();
			} else if (action.equals("adDismissed")) {
				onAdDismissed();
			}
		}
	};

	private void createLayoutAttachWebView(Context c, WebView webView) {

		int screenWidth 		= AFUtils.getScreenDims(this, true);
		int screenHeight 		= AFUtils.getScreenDims(this, false);


		// Integer math on a 1080 by 1920 screen: 1080 - 2160/100 = 1080 - 21 = 1059 wide, and 1920
		// - 3840/100 = 1920 - 38 = 1882 high.
		int llWidth 			= screenWidth 	- screenWidth 	* AFAdWebViewActivity.WEBVIEW_WIDTH_MARGIN_PERCENT  * 2 / 100;
		int llHeight 			= screenHeight 	- screenHeight  * AFAdWebViewActivity.WEBVIEW_HEIGHT_MARGIN_PERCENT * 2 / 100;

		// Layout params leaving a small margin around the web view
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(llWidth, llHeight, 1.0f);
		// This attaches the field; setUp passes in the same WebView.
		setContentView(mWebView, llp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must come before any content view is set, and content is only
		// attached later, in onResume.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));		// Required for transparent background
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 				// Hides default title
		super.onCreate(savedInstanceState);
		// The primary delegate is read once here, while the delegate list is fetched again on
		// every notification.
		this.adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();
		this.cachedHtml = getIntent().getStringExtra("htmlStr");

	}

	/**
	 * The WebView is configured and attached before pre-display is reported, and the HTML is
	 * loaded last so page callbacks follow pre-display.
	 */
	private void setUp() {

		setUpWebView();
		createLayoutAttachWebView(this, mWebView);
		this.onAdPreDisplay();
		// The base URL is empty, so navigation from the page goes through
		// shouldOverrideUrlLoading.
		mWebView.loadDataWithBaseURL( "", cachedHtml, "text/html", "UTF-8", null );
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configWebViewSettings(WebSettings webSettings) {

		// The bridge calls from the page need JavaScript.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
	}

	private void setUpWebView() {

		mWebView = new WebView(this);
		// WebView settings
		configWebViewSettings(mWebView.getSettings());

		// Color 0 is fully transparent and matches the window background set in onCreate.
		mWebView.setBackgroundColor(0);
		// No scroll bar
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setScrollbarFadingEnabled(false);

		// Add javascript module
		mWebView.addJavascriptInterface(new JavaScriptInterface(handler), "JS2AndroidCallHandler");

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				af_Log.e(CLASS_TAG, "onReceivedError");
				// Only the offline branch assigns this; the online branch reports its error from
				// onPostExecute.
				AFAdSDKError err = null;
				
				// When a connection exists, the failing URL is fetched in the background to tell a
				// bad URL apart from missing internet.
				if(AFNetwork.checkInternetConnection(view.getContext())){
					// The request runs off the UI thread, its answer is handled back on it
					new AsyncTask<Void, Void, HttpReturnInfo>() {

						@Override
						protected HttpReturnInfo doInBackground(Void... params) {
							try {
								return AFNetwork.getRequest(failingUrl);
							} catch (IOException e) {
								af_Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgIOExceptionDuringInternetConnect.getDescription());
								return null;
							}
						}

						@Override
						protected void onPostExecute(HttpReturnInfo httpInfo) {
							// This stays as the reported error when the request threw IOException
							// and returned null.
							AFAdSDKError err = AFAdSDKError.AFSDKErrorCodeInternetNotReachable;
							if(httpInfo != null){
								// A non-200 status only adds a toast; any non-null result, even a
								// 200, is reported as a bad-URL error carrying the failing URL.
								if(httpInfo.getHttpErrorCode() != 200){
									Toast t = Toast.makeText(AFAdWebViewActivity.this, 
										    AFAdSDKMsgs.AFSDKMsgNoURLReachability.getTitle()+ ": " + failingUrl + ": "+ 
											AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription(), 
											Toast.LENGTH_LONG);
									t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
									t.show();
								}
								err = AFAdSDKError.AFSDKErrorCodeAdDisplayBadURLError.replaceInDescription(failingUrl);
							}
							// This runs on the UI thread and finishes the activity.
							AFAdWebViewActivity.this.onAdDisplayError(err);
						}
					}.execute();
				}
				else {
					// Internet unreachable
					Toast t = Toast.makeText(AFAdWebViewActivity.this, 
										  	 AFAdSDKMsgs.AFSDKMsgNoInternetConnection.getTitle()+ failingUrl + ": "+ 
										  	 AFAdSDKMsgs.AFSDKMsgNoInternetConnection.getDescription(), 
										  	 Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
					t.show();
					err = AFAdSDKError.AFSDKErrorCodeInternetNotReachable;
					AFAdWebViewActivity.this.onAdDisplayError(err);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true stops the WebView from loading the URL itself.
				boolean ret = true;

				af_Log.d(CLASS_TAG,"URL clicked is: " + url);

				// Store links and norvinex.com links open in another app through ACTION_VIEW, and
				// the ad stays shown.
				if (url.startsWith("market://")) {
					AFAdWebViewActivity.this.onAdDisplayUserClickedToGoToStore(url);
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				else if (url.startsWith("http://www.norvinex.com")) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				else if (url.startsWith("about://blank")) {
					af_Log.d(CLASS_TAG, "Close via shouldOverrideUrlLoading");

					AFAdWebViewActivity.this.onAdPreDismissFromAndroid();
					AFAdWebViewActivity.this.onAdDismissedFromAndroid("caller is shouldOverrideUrlLoading");

				}
				else {
					// Any other URL is reported as a display error, which finishes the activity,
					// and false hands the URL back to the WebView.
					af_Log.d(CLASS_TAG, "Something's wrong. Execution should not come here!!");
					AFAdWebViewActivity.this.onAdDisplayError(AFAdSDKError.AFSDKErrorCodeAdDisplayBadURLError.replaceInDescription(url));					
					ret = false;
				}
				return ret;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// This skips the displayed event for pages that finish loading after the activity
				// has started finishing, such as the about:blank loaded during release.
				if (!AFAdWebViewActivity.this.isFinishing()) {
					AFAdWebViewActivity.this.onAdDisplayed();
				}
			}
		});
	}
	
	/**
	 * Each notifier follows the same pattern: the primary delegate first, then every delegate in
	 * the list. The cast requires the factory to return a DefaultAFAdSDK.
	 */
	private void onAdDisplayError(AFAdSDKError err) {
		adEventsDelegate.onModalAdFailedToDisplay(err);
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList){
			curDelegate.onModalAdFailedToDisplay(err);
		}
		this.finish();
	}

	private void onAdPreDisplay() {
		adEventsDelegate.onModalAdPreDisplay();
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList){
			curDelegate.onModalAdPreDisplay();
		}
	}

	private void onAdDisplayed() {
		adEventsDelegate.onModalAdDisplayed();
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList){
			curDelegate.onModalAdDisplayed();
		}
	}

	private void onAdPreDismiss() {
		adEventsDelegate.onModalAdPreDismiss();
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList){
			curDelegate.onModalAdPreDismiss();
		}
	}

	/**
	 * Of the lifecycle notifications, only dismissed also finishes the activity.
	 */
	private void onAdDismissed() {
		adEventsDelegate.onModalAdDismissed();
		List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK)AFSDKFactory.getAFAdSDK()).getEventsDelegateList();
		for(AFAdSDKEventsDelegate curDelegate: adEventsDelegateList){
			curDelegate.onModalAdDismissed();
		}
		(AFAdWebViewActivity.this).finish();
	}

	private void onAdPreDismissFromAndroid() {
		this.onAdPreDismiss();
	}

	/**
	 * The argument is ignored.
	 */
	private void onAdDismissedFromAndroid(String dummy) {
		this.onAdDismissed();
	}

	/**
	 * This only logs; the caller starts the store Intent.
	 */
	private void onAdDisplayUserClickedToGoToStore(String url) {

		af_Log.i(CLASS_TAG, "onAdDisplayUserClickedToGoToStore:" + url);
	}

	private void releaseWebViewResources() {
		// Now, release resources
		if (mWebView!=null) {
			// Turning JavaScript off first keeps the page from calling the bridge during teardown.
			mWebView.getSettings().setJavaScriptEnabled(false);
			mWebView.stopLoading();
			mWebView.clearHistory();
			mWebView.clearCache(true);
			mWebView.loadUrl("about:blank");
			mWebView.removeAllViews();   
			mWebView.clearHistory();
		}
	}

	@Override
	public void finish() {
		af_Log.d(CLASS_TAG, "Activity finish() called");

		releaseWebViewResources();
		super.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {

		// mWebView is null only before the first resume, so setUp runs once per activity instance.
		if (mWebView==null)
			setUp();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		af_Log.e(CLASS_TAG, CLASS_TAG + " activity is being destroyed");
		// The WebView is destroyed only here; finish just clears it.
		if (mWebView!=null)
			mWebView.destroy();
		super.onDestroy();
	}

	/**
	 * The page's script calls these methods off the UI thread, and each one posts an "action"
	 * message to the activity's handler.
	 */
	public final class JavaScriptInterface {

		JavaScriptInterface(Handler h) {
			mHandler = h;
		}

		@JavascriptInterface
		public void getContentWidth(String s) {
		}

		@JavascriptInterface
		private void sendMsgToHandler(Message msg, String actionName) {
			Bundle b = new Bundle();
			b.putString("action", actionName);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void adPreDisplay() {
			// obtainMessage takes a message from the pool, with this handler already set as its
			// target.
			Message msg = mHandler.obtainMessage();
			sendMsgToHandler(msg, "adPreDisplay");
		}

		@JavascriptInterface
		public void adDisplayed() {
			Message msg = mHandler.obtainMessage();
			sendMsgToHandler(msg, "adDisplayed");
		}

		@JavascriptInterface
		public void adPreDismiss() {
			Message msg = mHandler.obtainMessage();
			sendMsgToHandler(msg, "adPreDismiss");
		}

		@JavascriptInterface
		public void adDismissed() {
			Message msg = mHandler.obtainMessage();
			sendMsgToHandler(msg, "adDismissed");
		}
		private Handler mHandler;
	}
}
