/*
 * Exercises the SDK's in-stream views. Each test loads an ad unit from the base class's server
 * answers. It then asks the SDK for a view by format or by subclass and checks the view's ad data
 * and image loading. It also checks the tracking events the SDK later posts. Tests that check
 * events set the events answer before the call that makes the SDK send them, and read the batch
 * with TrackingTest.events.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.norvinex.adUnitJAR.adUnit.Ad.AFFlatAdType;
import com.norvinex.adUnitJAR.display.AFSashimiView;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKSashimiFormat;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SashimiTest extends NorviNexTestBase {

	/** A caller's own in-stream view. */
	public static class OwnSashimiView extends AFAdSDKSashimiView {
		public OwnSashimiView(Context c, AFAdSDK.AFAdSizeProvider sizeProvider) {
			super(c, null, sizeProvider);
		}
	}

	/**
	 * One fixed 900 by 200 size answers every view request in these tests; the layout tests below
	 * use the same height of 200.
	 */
	static final AFAdSDK.AFAdSizeProvider SIZE = () -> new AFAdSDK.AFAdSize(900, 200);

	@Test
	public void sashimiViewsForEachFormatAndAnOwnSubclass() throws Exception {
		// Ad 901 offers only the modal format and ad 911 offers all three in-stream formats, so
		// each in-stream format count is 1 and every view here shows app 21.
		startAndLoad(adUnit("{}", ad(901, 11, "modal"), ad(911, 21, "ssm_gm", "ssm_ge", "ssm_c")));
		assertTrue(calls.contains("onInStreamAdAvailable"));
		assertEquals(1, sdk.numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal));
		assertEquals(1, sdk.numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended));

		// the first view's assets come later, from the images server
		final AFAdSDKSashimiView minimal = sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, SIZE, activity);
		assertTrue(minimal instanceof AFSashimiView);
		assertEquals(21, minimal.getAdAppId());
		assertEquals("App 21", minimal.getTitleText().toString());
		// The icon is not yet fetched when the view is created; waitFor keeps driving the main
		// looper until it arrives.
		assertNull(minimal.getAdIconBitmap());
		waitFor(() -> minimal.getAdIconBitmap() != null);

		AFAdSDKSashimiView extended = sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended, SIZE, activity);
		assertEquals(AFFlatAdType.AFFlatAdTypeSashimi_ge, extended.getFlatAdType());
		assertNotNull(extended.getAdScreenshotBitmap());
		AFAdSDKSashimiView own = sdk.sashimiViewForSubclass(OwnSashimiView.class, SIZE, activity);
		assertTrue(own instanceof OwnSashimiView);
		assertEquals(AFFlatAdType.AFFlatAdTypeSashimi_c, own.getFlatAdType());
		assertNotNull(own.getAdIconBitmap());
		// One screenshot request for three views shows that the image was downloaded once and
		// reused by the later views.
		assertEquals(1, server.received("/img/21/shot.png").size());

		sdk.releaseSashimiView(minimal);
		// The answer is set before onStop, since stopping is what sends the batch.
		server.answer(EVENTS, "ACK");
		sdk.onStop();
		waitFor(() -> server.received(EVENTS).size() == 1);
		// The list follows call order: a 106 for each view created, with formats 10, 11 and 12,
		// then 107/10.
		assertEquals(List.of("106/10", "106/11", "106/12", "107/10"), TrackingTest.events(last(EVENTS)));
	}

	@Test
	public void noSashimiViewBeforeTheAdUnitIsLoaded() throws Exception {
		// start without the load done by startAndLoad, so no ads exist and the SDK returns null
		// instead of a view.
		start(sdk);
		assertNull(sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, SIZE, activity));
	}

	@Test
	public void aSashimiViewLaidOutWithNoWidthDoesNotHang() throws Exception {
		startAndLoad(adUnit("{}", ad(911, 21, "ssm_gm")));
		AFAdSDKSashimiView view = sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, SIZE, activity);
		// laid out where a hang cannot stop the run
		Thread layout = new Thread(() -> view.layout(0, 0, 0, 200));
		// A daemon thread cannot keep the JVM alive if the zero-width layout never returns.
		layout.setDaemon(true);
		layout.start();
		// Waits at most 20 seconds, so a hang fails the assertion instead of blocking the run.
		layout.join(20000);
		assertFalse(layout.isAlive());
	}

	@Test
	public void aSecondMeasureWaitsOutTheImpressionDelay() throws Exception {
		// Set before the load because the SDK may post events at any point after it starts.
		server.answer(EVENTS, "ACK");
		startAndLoad(adUnit("{}", ad(911, 21, "ssm_gm")));
		AFAdSDKSashimiView view = sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, SIZE, activity);
		waitFor(() -> view.getAdIconBitmap() != null);
		// shown, then measured again as it becomes visible
		activity.addContentView(view, new ViewGroup.LayoutParams(900, 200));
		// Three layout passes, each followed by draining the main looper, measure the attached
		// view again and again.
		for (int pass = 0; pass < 3; pass++) {
			view.requestLayout();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// publishEvents sends a batch without onStop; only 106/10 is in it, because 100/10 appears
		// only after idle(1000) lets time pass.
		sdk.publishEvents();
		waitFor(() -> server.received(EVENTS).size() == 1);
		assertEquals(List.of("106/10"), TrackingTest.events(last(EVENTS)));

		idle(1000);
		sdk.publishEvents();
		waitFor(() -> server.received(EVENTS).size() == 2);
		assertEquals(List.of("100/10"), TrackingTest.events(last(EVENTS)));
	}
}
