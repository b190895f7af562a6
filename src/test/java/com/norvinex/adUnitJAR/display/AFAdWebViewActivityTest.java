/*
 * Tests the activity that shows a modal ad's HTML in a WebView. Each test drives it through the
 * web view's JavaScript bridge and its web view client, as the page would. open() starts the
 * activity with the HTML in the htmlStr extra and takes the WebView as the first child of the
 * content view. The base class supplies the SDK, the server, the delegate and the list of delegate
 * calls in order.
 */
package com.norvinex.adUnitJAR.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdkimpl.NorviNexTestBase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AFAdWebViewActivityTest extends NorviNexTestBase {

	static final String HTML = "<html><body><a href=\"market://details?id=com.example.app11\">Get it</a></body></html>";

	private ActivityController<AFAdWebViewActivity> controller;
	private AFAdWebViewActivity webActivity;
	private WebView web;

	private void open() {
		// The delegate is set before the activity is built, because setup already records
		// onModalAdPreDisplay.
		sdk.setEventsDelegate(delegate);
		controller = Robolectric.buildActivity(AFAdWebViewActivity.class,
				new Intent(activity, AFAdWebViewActivity.class).putExtra("htmlStr", HTML)).setup();
		webActivity = controller.get();
		web = (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void loadsTheHtmlAndBridgeCallsReachTheDelegate() throws Exception {
		open();
		assertEquals(HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);

		// what the page's script calls
		AFAdWebViewActivity.JavaScriptInterface bridge = (AFAdWebViewActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("JS2AndroidCallHandler");
		bridge.adPreDisplay();
		bridge.adDisplayed();
		bridge.adPreDismiss();
		bridge.adDismissed();
		idle(100);

		// onModalAdPreDisplay appears twice: once when the activity starts and once from the
		// bridge's adPreDisplay.
		assertEquals(List.of("onModalAdPreDisplay", "onModalAdPreDisplay", "onModalAdDisplayed", "onModalAdPreDismiss", "onModalAdDismissed"), calls);
		assertTrue(webActivity.isFinishing());
	}

	@Test
	public void storeLinkOpensTheStoreAndOtherLinksAreBadUrls() throws Exception {
		open();
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A true result means the client handled the link itself by starting an activity with the
		// store URL, and the ad stays open.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.app11"));
		assertEquals("market://details?id=com.example.app11", shadowOf(webActivity).getNextStartedActivity().getDataString());
		assertFalse(webActivity.isFinishing());

		// Any other link is refused, reported as a bad URL error, and the activity finishes.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
		assertEquals("onModalAdFailedToDisplay(AFSDKErrorCodeAdDisplayBadURLError)", calls.get(calls.size() - 1));
		assertEquals("The ad could not be displayed, bad URL: http://elsewhere.example/page", AFAdSDKError.AFSDKErrorCodeAdDisplayBadURLError.getDescription());
		assertTrue(webActivity.isFinishing());
	}

	@Test
	public void pauseAndResumeKeepTheAdAsShown() throws Exception {
		open();
		// Pausing and resuming keeps the same WebView and sends no further delegate calls.
		controller.pause().resume();
		assertSame(web, ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(List.of("onModalAdPreDisplay"), calls);
	}

	@Test
	public void aFailedPageIsCheckedWithoutHoldingTheUiThread() throws Exception {
		open();
		// After a load error the failing URL is requested from the server off the UI thread, so
		// onReceivedError returns before any result arrives.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "failed", "http://static-vendor.example/img/11/shot.png");
		// back at once: the check's answer comes later
		assertEquals(List.of("onModalAdPreDisplay"), calls);
		waitFor(webActivity::isFinishing);
		assertEquals(1, server.received("/img/11/shot.png").size());
	}

	@Test
	public void aFailedPageThatTheServerAnswersIsABadUrl() throws Exception {
		open();
		// This error also ends in a bad URL error once the check is done, and the activity then
		// finishes.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", "http://static-vendor.example/gone");
		waitFor(webActivity::isFinishing);
		assertEquals("onModalAdFailedToDisplay(AFSDKErrorCodeAdDisplayBadURLError)", calls.get(calls.size() - 1));
	}
}
