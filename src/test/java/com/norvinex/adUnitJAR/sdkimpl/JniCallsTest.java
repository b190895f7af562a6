/*
 * Checks the integer codes returned by the ext methods called through JNI. Before setup, a request
 * returns -2. After the SDK is set up and its one Sushi ad is loaded, a Sushi request returns 0
 * and shows the ad, while UraMaki and Sashimi requests return -5 and -6.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JniCallsTest extends NorviNexTestBase {

	@Test
	public void extCallsAnswerTheirCodes() throws Exception {
		// Called before any key, context or preparation.
		assertEquals(-2, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));

		// as the JNI host sets it up
		server.answer(ADUNIT, adUnit("{}", ad(901, 11, "modal")));
		sdk.extSetAPIKey("KEY");
		sdk.setFeatures(Arrays.asList(AFAdSDK.AFAdSDKFeature.AFSDKFeatureMonetization)).addEventsDelegate(delegate);
		sdk.setAppContext(activity);
		sdk.extPrepare();
		sdk.onStart(activity);
		// extAreAdsLoaded becomes 1 once the ad unit is fetched.
		waitFor(() -> sdk.extAreAdsLoaded() == 1);

		assertEquals(1, (int) sdk.extIsAModalAdOfTypeAvailable("AFAdSDKModalTypeSushi"));
		assertEquals(-5, (int) sdk.extRequestModalAd("AFAdSDKModalTypeUraMaki"));
		assertEquals(-6, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSashimi"));
		assertEquals(0, (int) sdk.extRequestModalAd("AFAdSDKModalTypeSushi"));
		waitFor(() -> calls.contains("onModalAdDisplayed"));
		assertNotNull(shown(AFSushiView.class));
		assertEquals(1, (int) sdk.extIsModalAdDisplayingNow());
	}
}
