/*
 * Tests the engage feature. It covers a device-configuration post, a notifications list fetched
 * with the key and device id, and custom filters that decide what a wall shows. It also covers
 * in-app actions bound by name to a target method, and merging of later lists that keeps read
 * state. newProcess clears the static once-a-process flag by reflection before each test, and
 * again mid-test, so the configuration check can run again.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdkimpl.NorviNexTestBase;
import com.norvinex.appbooster.jar.tools.af_ArrayList;
import com.norvinex.appbooster.jar.tools.af_DeviceConfiguration;
import com.norvinex.appbooster.jar.tools.af_List;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_utils;
import com.norvinex.appbooster.jar.xml.af_xml_notification;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngagementTest extends NorviNexTestBase {

	private static final String DEVICE_PATH = "/ws/sdk/generic/v2/process/index.php";
	private static final String NOTIFS_PATH = "/ws/sdk/generic/v1/notifications.php";

	/**
	 * Receives the in-app action; the test reads params afterwards to see what the action was
	 * called with.
	 */
	public static class Target {
		public String params;

		public void open(String p) {
			params = p;
		}
	}

	@Before
	public void newProcess() throws Exception {
		// the device configuration is checked once a process
		Field checked = af_DeviceConfiguration.class.getDeclaredField("sCheckedForChangesFlag");
		checked.setAccessible(true);
		// The field is static, so the target object is null; false lets the next start check the
		// configuration again.
		checked.setBoolean(null, false);
	}

	/**
	 * Four notifications: 1 has no filter, 2 needs level of at least 3, 3 needs group beta, 4 has
	 * type 12. With the filters set in engagementJob the wall keeps 1 and 2.
	 */
	private static String notifs(String firstTitle) {
		return "{\"notifications\":["
				+ "{\"id\":\"1\",\"type\":1,\"title\":\"" + firstTitle + "\",\"content\":\"c1\",\"action\":\"open\",\"params\":\"promo\"},"
				+ "{\"id\":\"2\",\"type\":2,\"title\":\"Level up\",\"filters\":[{\"level\":3,\"op\":\"ge\"}]},"
				+ "{\"id\":\"3\",\"type\":2,\"title\":\"Beta\",\"filters\":[{\"group\":[\"beta\"],\"op\":\"in\"}]},"
				+ "{\"id\":\"4\",\"type\":12,\"title\":\"Unknown type\"}]}";
	}

	private void startEngage() {
		sdk.setAPIKey("KEY").setFeatures(Arrays.asList(AFAdSDK.AFAdSDKFeature.AFSDKFeatureEngage)).addEventsDelegate(delegate);
		sdk.prepare(activity);
		sdk.onStart(activity);
	}

	@Test
	public void engagementJob() throws Exception {
		server.answer(DEVICE_PATH, "OK").answer(NOTIFS_PATH, notifs("Welcome"));
		// Set before start so the first list is filtered with them; notification 2's "level"
		// filter matches this "Level" value in the asserts below.
		af_NotificationsManager.setCustomFilter("Level", 5);
		af_NotificationsManager.setCustomFilter("group", Arrays.asList("stable"));
		Target target = new Target();
		// Binds the action "open" to target.open, so clicking notification 1 (action open, params
		// promo) calls open("promo").
		af_NotificationsManager.registerInAppAction("open", target, "open");

		startEngage();
		assertEquals(Arrays.asList("onEngageSDKInitialized"), calls);
		final af_NotificationsWall wall = af_NotificationsManager.showNotificationWall(activity);
		final ListView list = (ListView) wall.findViewById(android.R.id.list);
		// The count is 2 because notification 3's group filter misses "stable" and type 12 is not
		// shown.
		waitFor(() -> list.getAdapter().getCount() == 2);

		// device payload: no advertising id service here, so the manager's own id
		waitFor(() -> af_DeviceConfiguration.getLastKnownConfig(activity) != null);
		String body = server.received(DEVICE_PATH).get(0).body;
		// The body is form-encoded as json=<encoded JSON>; removing the prefix and decoding gives
		// the payload.
		JSONObject payload = new JSONObject(URLDecoder.decode(body.substring("json=".length()), "UTF-8"));
		assertEquals("KEY", payload.getString("sdktoken"));
		assertEquals("0", payload.getJSONObject("requests").getJSONObject("config_android").getString("is_ad_id"));
		String did = payload.getString("deviceid");
		// The notifications request reuses the device id sent in the configuration post.
		assertEquals("https://sdk.vendor.example" + NOTIFS_PATH + "?t=KEY&did=" + did, server.received(NOTIFS_PATH).get(0).url);

		// kept: type 1, and type 2 whose level filter matches
		af_xml_notification row = (af_xml_notification) list.getAdapter().getView(0, null, list);
		assertEquals("Welcome", row.tv_title.getText().toString());
		assertEquals("Level up", ((af_xml_notification) list.getAdapter().getView(1, null, list)).tv_title.getText().toString());

		// in-app action runs, then the wall closes
		list.performItemClick(row, 0, 0);
		// Draining the looper lets the action run and the wall close before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("promo", target.params);
		assertFalse(wall.isShowing());
		// The manager drops its wall once it closes.
		assertNull(af_NotificationsManager.getInstance().getNotificationWall());

		// back in front: notification 1 merged, still read
		sdk.onStop();
		// Same id 1 with a new title: the merge takes the new title but keeps the read flag set by
		// the click.
		server.answer(NOTIFS_PATH, notifs("Welcome back"));
		sdk.onStart(activity);
		final ListView list2 = (ListView) af_NotificationsManager.showNotificationWall(activity).findViewById(android.R.id.list);
		waitFor(() -> list2.getAdapter().getCount() == 2
				&& ((af_Notification) list2.getAdapter().getItem(0)).title.equals("Welcome back"));
		assertTrue(((af_Notification) list2.getAdapter().getItem(0)).read);
		// A read row's title gets this colour.
		assertEquals(0xFF999999, ((af_xml_notification) list2.getAdapter().getView(0, null, list2)).tv_title.getCurrentTextColor());

		// next process: the configuration did not change, so it is not sent again
		sdk.onStop();
		newProcess();
		sdk = newSdk();
		startEngage();
		// Three notification fetches, one for each start, but the device post stays at one because
		// the configuration did not change.
		waitFor(() -> server.received(NOTIFS_PATH).size() == 3);
		assertEquals(1, server.received(DEVICE_PATH).size());
	}

	private static af_Notification notif(String json) throws Exception {
		return new af_Notification(new JSONObject(json));
	}

	@Test
	public void filterRules() throws Exception {
		af_CustomFilterManager filters = af_CustomFilterManager.getInstance();
		// String, Integer and List values, so each rule below can be tried against each type.
		filters.put("country", "FR");
		filters.put("age", 20);
		filters.put("groups", Arrays.asList("a", "b"));

		// no op: equality, ignoring case
		assertTrue(filters.displayNotification(notif("{\"id\":\"1\",\"filters\":[{\"country\":\"fr\"}]}")));
		// every filter must match
		assertFalse(filters.displayNotification(notif("{\"id\":\"1\",\"filters\":[{\"country\":\"fr\"},{\"age\":18,\"op\":\"lt\"}]}")));
		// le holds for 20 against 20, since the values are equal.
		assertTrue(filters.displayNotification(notif("{\"id\":\"1\",\"filters\":[{\"age\":20,\"op\":\"le\"}]}")));
		// "B" counts as in [a, b], so !in fails; list members are matched ignoring case too.
		assertFalse(filters.displayNotification(notif("{\"id\":\"1\",\"filters\":[{\"groups\":[\"B\"],\"op\":\"!in\"}]}")));
		// an operator that does not fit the value's type, a value of another type than the app's, or a key the app never set, hides it
		assertFalse(filters.displayNotification(notif("{\"id\":\"1\",\"filters\":[{\"country\":\"fr\",\"op\":\"lt\"}]}")));
		assertFalse(filters.displayNotification(notif("{\"id\":\"1\",\"filters\":[{\"country\":1,\"op\":\"lt\"}]}")));
		assertFalse(filters.displayNotification(notif("{\"id\":\"1\",\"filters\":[{\"unknown\":1}]}")));
	}

	@Test
	public void deviceTypeFollowsTheDevice() {
		// Phone type none gives "other"; then also dropping the touchscreen feature gives "tv".
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("other", af_utils.getDeviceType(activity));
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		assertEquals("tv", af_utils.getDeviceType(activity));
	}

	@Test
	public void mergeKeepsReadStateAndGroupsByType() throws Exception {
		af_List first = new af_List();
		first.add(notif("{\"id\":\"1\",\"type\":1,\"title\":\"old\"}"));
		// Built from a list, it groups by type: get(1) is the type-1 group.
		af_ArrayList all = new af_ArrayList(first);
		all.get(1).get(0).read = true;

		af_List next = new af_List();
		next.add(notif("{\"id\":\"1\",\"type\":1,\"title\":\"new\"}"));
		next.add(notif("{\"id\":\"1\",\"type\":3,\"title\":\"other type\"}"));
		// addAll merges by id within a type: the type-1 entry with id 1 is replaced but stays
		// read, and the same id under type 3 goes to its own group.
		all.addAll(next);

		assertEquals(1, all.get(1).size());
		assertEquals("new", all.get(1).get(0).title);
		assertTrue(all.get(1).get(0).read);
		assertEquals("other type", all.get(3).get(0).title);
	}
}
