/*
 * Checks SDK start-up. A successful load reports the delegate callbacks in a fixed order and
 * builds the ad-unit request from the key, the versions and the device id. A server error leaves
 * the SDK uninitialized with no callbacks until a connectivity broadcast makes it ask again.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKModalType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetUpTest extends NorviNexTestBase {

	@Test
	public void setUpInitializesAndLoadsTheAdUnit() throws Exception {
		startAndLoad(adUnit("{}", ad(901, 11, "modal"), ad(911, 21, "ssm_gm")));
		// The in-stream callback can come after startAndLoad returns, so it is awaited before the
		// whole call order is compared.
		waitFor(() -> calls.contains("onInStreamAdAvailable"));

		assertEquals(List.of("onAdUnitInitialized", "onAdsLoaded", "onModalAdAvailable", "onInStreamAdAvailable"), calls);
		assertTrue(sdk.isInitialized());
		assertTrue(sdk.areAdsLoaded());
		String url = server.received(ADUNIT).get(0).url;
		// The query must begin with the key, the SDK and ad-unit versions, and debug set to 0, in
		// that order.
		assertTrue(url, url.startsWith("https://yen.vendor.example" + ADUNIT + "?sdktoken=KEY&sdk_version=2.2.0&adunit_version=1.0&adunit_debug=0"));
		assertTrue(url, url.contains("&device_id=" + sdk.getDeviceID() + "&"));
		assertEquals(2, sdk.getAdUnit().getAds().size());
		assertTrue(sdk.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi));
	}

	@Test
	public void serverErrorFailsThenNewConnectionRetries() throws Exception {
		// Status 500 with an empty body makes the first load fail.
		server.answer(ADUNIT, 500, new byte[0]);
		start(sdk);
		waitFor(() -> server.received(ADUNIT).size() == 1);
		// the failed init is reported on the main thread
		idle(1000);

		assertFalse(sdk.isInitialized());
		assertFalse(sdk.areAdsLoaded());
		assertTrue(calls.isEmpty());

		server.answer(ADUNIT, adUnit("{}", ad(901, 11, "modal")));
		// The connectivity broadcast is what starts the second attempt, which gets the answer set
		// just above.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> calls.contains("onModalAdAvailable"));
		assertEquals(List.of("onAdUnitInitialized", "onAdsLoaded", "onModalAdAvailable"), calls);
	}
}
