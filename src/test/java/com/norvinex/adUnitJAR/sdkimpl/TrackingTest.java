/*
 * Checks what the SDK sends to the events, dictionary, callback and missed-opportunity endpoints.
 * The tests pull the JSON event arrays out of recorded requests as "event/format" strings and
 * compare them in order. One test follows a click to the store and an install reported at the next
 * start. The other shows events, frequency capping and unsent missed opportunities carried over
 * into a new SDK instance.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKModalType;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKSashimiFormat;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends NorviNexTestBase {

	/**
	 * The ad_format of 8 is what shows up as the format part of the tracked event, as in "200/8".
	 */
	static final Map<String, String> PARAMS = Map.of("target_app_id", "11", "campaign_id", "901", "ad_format", "8");

	/** "event/format" of each item of the JSON array after name= in the request. */
	static List<String> events(String request, String name) throws Exception {
		// Starts at the "[" after name=, e.g. for "events=[{...}]" adding name.length()+1 skips
		// "events=".
		String json = request.substring(request.indexOf(name + "=[") + name.length() + 1);
		// Cuts at the first ']', which ends the array only while no item holds a nested array or a
		// ']' inside a string.
		JSONArray array = new JSONArray(json.substring(0, json.indexOf(']') + 1));
		List<String> events = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			// optString gives an empty format when "fmt" is missing, giving entries such as "3/".
			events.add(array.getJSONObject(i).getInt("e") + "/" + array.getJSONObject(i).optString("fmt"));
		}
		return events;
	}

	static List<String> events(String request) throws Exception {
		return events(request, "events");
	}

	@Test
	public void eventsInstallsAndCallToActionGoThroughTheServers() throws Exception {
		server.answer(DICTIONARY, "{\"en\":{\"DOWNLOAD\":\"Install now\"}}").answer(EVENTS, "ACK").answer(CALLBACK, "OK");
		startAndLoad(adUnit("{}", ad(911, 21, "ssm_gm")));

		sdk.trackEvent(200, PARAMS);
		AFAdSDKSashimiView view = sdk.sashimiViewForFormat(AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal, SashimiTest.SIZE, activity);
		// The button shows the dictionary's DOWNLOAD text, so waiting for "Install now" confirms
		// the dictionary request was answered.
		waitFor(() -> "Install now".equals(view.getCallToActionButtonText()));
		assertTrue(last(DICTIONARY).endsWith(" lang=en&sets=COMMON"));
		view.performClick();
		// The click starts an activity with a market-scheme URI and reports onLeaveApplication to
		// the delegate.
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		assertTrue(calls.contains("onLeaveApplication"));

		sdk.onStop();
		waitFor(() -> server.received(EVENTS).size() == 1);
		String sent = last(EVENTS);
		assertTrue(sent, sent.startsWith("https://events.adsdk.example" + EVENTS + " platform=android&"));
		assertTrue(sent, sent.contains("&deviceid=" + sdk.getDeviceID() + "&idfa=" + sdk.getDeviceID() + "&sdktoken=KEY&sdkversion=2.2.0&"));
		// The tracked 200/8 comes first, then the view's 106/10 and 101/10, in call order.
		assertEquals(List.of("200/8", "106/10", "101/10"), events(sent));

		// the user installed the app: reported at the next start
		install("com.example.app21");
		// The app is installed between stop and start, so this start sends the install callback.
		sdk.onStart(activity);
		waitFor(() -> server.received(CALLBACK).size() == 1);
		// The callback carries the installed app's id 21, the device id, and the device kind and
		// density, phone;xxhdpi.
		assertEquals("https://callback.adsdk.example/callback.php?source=adsdk&auto=1&appid=21&idfa=" + sdk.getDeviceID()
				+ "&d_n=phone;xxhdpi", server.received(CALLBACK).get(0).url);
	}

	@Test
	public void eventsCappingAndMissedOpportunitiesAreReadBackByANewSdk() throws Exception {
		// this run's events and missed opportunities find no server
		String adUnit = adUnit("{\"campaigns\":{\"901\":{\"alltime\":1}}}", ad(901, 11, "modal"));
		// Campaign 901 is capped at one display ever, and neither the events nor the
		// missed-opportunity path has an answer yet.
		startAndLoad(adUnit);
		sdk.trackEvent(200, PARAMS);
		sdk.requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi, activity);
		waitFor(() -> calls.contains("onModalAdDisplayed"));
		// After its one display, the cap hides the modal ad.
		assertFalse(sdk.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi));
		sdk.onStop();
		waitFor(() -> server.received(EVENTS).size() == 1 && server.received(OPS).size() == 1);

		// the app's next process
		server.answer(EVENTS, "ACK").answer(OPS, "{\"error\":0}");
		// A new SDK over the same stored data acts as the app's next process; calls is cleared so
		// only this run's callbacks count.
		sdk = newSdk();
		calls.clear();
		startAndLoad(adUnit);
		// Still hidden, so the first run's display count was kept.
		assertFalse(sdk.isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi));
		waitFor(() -> server.received(EVENTS).size() == 2 && server.received(OPS).size() == 2);
		// The new run tracked nothing, so these are the first run's unsent events read back and
		// sent again.
		assertEquals(List.of("200/8", "100/8"), events(last(EVENTS)));
		String ops = last(OPS);
		assertTrue(ops, ops.startsWith("https://events.adsdk.example" + OPS + "?platform=android&"));
		// Missed opportunities go in a separate mo_events array, read with the two-argument
		// helper, and name campaign 901 as "ci".
		assertEquals(List.of("3/8"), events(ops, "mo_events"));
		assertTrue(ops, ops.contains("\"ci\":\"901\""));
	}
}
