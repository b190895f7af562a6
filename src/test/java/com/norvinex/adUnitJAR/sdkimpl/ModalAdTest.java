/*
 * End-to-end tests of modal ads, run under Robolectric. The server answers the ad unit and the app
 * images, and the SDK loads them. Each test then requests an ad, waits for delegate calls, finds
 * the ad's view in the activity's content and taps it. The cases are Sushi and UraMaki views,
 * requests made before the ads load, a missing ad, and capping and installed-app filtering.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.display.AFUraMakiView;
import com.norvinex.adUnitJAR.exceptions.AFNoAdException;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKModalType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModalAdTest extends NorviNexTestBase {

	private static final AFAdSDKModalType SUSHI = AFAdSDKModalType.AFAdSDKModalTypeSushi;
	private static final AFAdSDKModalType URAMAKI = AFAdSDKModalType.AFAdSDKModalTypeUraMaki;

	/**
	 * Sends a down and an up at the same point 50 ms apart, which the view's own touch handling
	 * takes as a tap.
	 */
	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void sushiAdIsShownAndItsButtonOpensTheStore() throws Exception {
		startAndLoad(adUnit("{}", ad(901, 11, "modal")));
		calls.clear();

		assertTrue(sdk.isAModalAdOfTypeAvailable(SUSHI));
		sdk.requestModalAd(SUSHI, activity);
		waitFor(() -> calls.contains("onModalAdDisplayed"));

		AFSushiView view = shown(AFSushiView.class);
		assertNotNull(view);
		// Showing the ad fetches app 11's screenshot and icon exactly once each.
		assertEquals(1, server.received("/img/11/shot.png").size());
		assertEquals(1, server.received("/img/11/icon=h256").size());
		assertTrue(sdk.isModalAdDisplayingNow());

		// A tap at the horizontal middle, three quarters of the way down, lands on the button that
		// opens the store and dismisses the ad.
		tap(view, view.getWidth() / 2, view.getHeight() * 3 / 4);
		waitFor(() -> calls.contains("onModalAdDismissed"));

		Intent store = shadowOf(activity).getNextStartedActivity();
		// The referrer carries, URL-encoded, the source, medium 8, campaign uid 901 and app id 11.
		assertEquals("market://details?id=com.example.app11&referrer="
				+ "utm_source%3Dnorvinex%26utm_medium%3D8%26utm_campaign%3D901%26utm_content%3D11", store.getDataString());
		assertEquals(List.of("onModalAdPreDisplay", "onModalAdDisplayed", "onLeaveApplication",
				"onModalAdPreDismiss", "onModalAdDismissed"), calls);
		assertNull(shown(AFSushiView.class));
		assertFalse(sdk.isModalAdDisplayingNow());
	}

	@Test
	public void uraMakiAdClosesWithItsCloseButton() throws Exception {
		startAndLoad(adUnit("{}", ad(901, 11, "modal"), ad(902, 12, "modal", "modal_um")));

		assertTrue(sdk.isAModalAdOfTypeAvailable(URAMAKI));
		sdk.requestModalAd(URAMAKI, activity);
		waitFor(() -> calls.contains("onModalAdDisplayed"));
		AFUraMakiView view = shown(AFUraMakiView.class);
		assertNotNull(view);

		// The close button sits 47/1080 of the view's width from the top-left corner, so on a view
		// 1080 pixels wide the tap is at 47,47.
		float close = view.getWidth() * 47 / 1080f;
		tap(view, close, close);
		waitFor(() -> calls.contains("onModalAdDismissed"));

		assertNull(shown(AFUraMakiView.class));
		assertFalse(calls.contains("onLeaveApplication"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void uraMakiRequestGetsAnAdOfThatType() throws Exception {
		// Here ad 902 has only modal_um, so the UraMaki request must pick it, and app 11's images
		// are never loaded.
		startAndLoad(adUnit("{}", ad(901, 11, "modal"), ad(902, 12, "modal_um")));

		assertTrue(sdk.isAModalAdOfTypeAvailable(URAMAKI));
		sdk.requestModalAd(URAMAKI, activity);
		waitFor(() -> calls.contains("onModalAdDisplayed"));
		assertNotNull(shown(AFUraMakiView.class));
		assertEquals(1, server.received("/img/12/shot.png").size());
		assertTrue(server.received("/img/11/").isEmpty());
	}

	@Test
	public void requestsBeforeInitAreQueuedServedOrCancelled() throws Exception {
		server.answer(ADUNIT, adUnit("{}", ad(901, 11, "modal")));
		start(sdk);
		// Both requests come before the ad unit has loaded, so they wait. Cancelling them fails
		// them with the developer-cancel error, and a second cancel finds nothing and returns
		// false.
		sdk.requestModalAd(SUSHI, activity);
		sdk.requestModalAd(SUSHI, activity);

		assertTrue(sdk.cancelAllPendingAdRequests(SUSHI));
		assertTrue(calls.contains("onModalAdFailedToDisplay(AFSDKErrorCodeAdvertisingCanceledByDeveloper)"));
		assertFalse(sdk.cancelAllPendingAdRequests(SUSHI));

		// After the cancel, a new request is still queued and is served once the ads load.
		sdk.requestModalAd(SUSHI, activity);
		waitFor(() -> calls.contains("onModalAdDisplayed"));
		assertNotNull(shown(AFSushiView.class));
	}

	@Test
	public void noMatchingAdThrows() throws Exception {
		// The only ad has just an ssm_gm format, so no Sushi ad exists and requesting one throws
		// AFNoAdException.
		startAndLoad(adUnit("{}", ad(911, 21, "ssm_gm")));

		assertFalse(sdk.isAModalAdOfTypeAvailable(SUSHI));
		try {
			sdk.requestModalAd(SUSHI, activity);
			fail();
		}
		catch (AFNoAdException expected) {
		}
	}

	@Test
	public void cappingAndInstalledAppsFilterTheAds() throws Exception {
		// app 12 is on the device; campaign 901 may be seen once ever, app 13 once a day
		install("com.example.app12");
		startAndLoad(adUnit("{\"campaigns\":{\"901\":{\"alltime\":1}},\"apps\":{\"13\":{\"daily\":1}}}",
				ad(901, 11, "modal"), ad(902, 12, "modal"), ad(903, 13, "modal")));

		// Two rounds use up the two ads left after filtering; each round waits for the n-th
		// display, then closes the view with its close button.
		for (int shown = 1; shown <= 2; shown++) {
			assertTrue(sdk.isAModalAdOfTypeAvailable(SUSHI));
			sdk.requestModalAd(SUSHI, activity);
			final int n = shown;
			waitFor(() -> calls.stream().filter(c -> c.equals("onModalAdDisplayed")).count() == n);
			AFSushiView view = shown(AFSushiView.class);
			float close = view.getWidth() * 47 / 1080f;
			tap(view, close, close);
			waitFor(() -> shown(AFSushiView.class) == null);
		}
		// Each display loaded one screenshot, from 901 and 903, and app 12 was never fetched; no
		// Sushi ad is left afterwards.
		assertEquals(1, server.received("/img/11/shot.png").size());
		assertEquals(1, server.received("/img/13/shot.png").size());
		assertTrue(server.received("/img/12/").isEmpty());
		assertFalse(sdk.isAModalAdOfTypeAvailable(SUSHI));
	}
}
