/*
 * Drives SolteBexFactory end to end in Robolectric. Each test serves a placement config from
 * MNGDispatcherServer and builds a factory on a fresh activity. It then asks for a banner,
 * interstitial or native ad and checks the listener events in mEvents and the requests recorded in
 * AdStandIn.loads. The priority numbers of the server entries set the order the factory tries them
 * in. AdStandIn's noFill and silent sets make chosen SDKs find no ad or never answer. Tests step
 * the main looper by hand through waitEvents, sleeping between steps so the other threads get real
 * time.
 */
package com.soltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.stub.NorviNexServer;

import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.stub.MNGDispatcherServer;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AdStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SolteBexFactoryTest {

	/**
	 * Each server entry is a format string that takes its priority through %d, and config turns
	 * its single quotes into double quotes. A lower number is tried first. Only FB carries a
	 * timeout of its own.
	 */
	static final String DFP = "'dfp':{'priority':%d,'params':{'unitId':'/6499/ad'}}";
	static final String FB = "'fb':{'priority':%d,'timeout':300,'params':{'placementId':'123_456'}}";
	static final String SAS = "'smartAdServer':{'priority':%d,'params':{'siteId':'10','pageId':'p1','formatId':'20'}}";
	static final String MNGPERF = "'mngperf':{'priority':%d,'params':{'s':'mp-9'}}";

	MNGDispatcherServer mDispatcher;
	Activity mActivity;
	/**
	 * Every listener callback appends one entry here in arrival order. A test that reuses the
	 * fixture in a loop clears it before each pass.
	 */
	List<String> mEvents = new ArrayList<String>();
	View mView;
	MNGNativeObject mNative;

	/** What the application hears, as AdView does. */
	class Listener implements MNGBannerListener, MNGInterstitialListener, MNGNativeListener {
		/**
		 * The event names the class of the delivered view, which is how tests tell which SDK won,
		 * e.g. com.facebook.ads.AdView for fb.
		 */
		public void bannerDidLoad(View view) { mView = view; mEvents.add("banner " + view.getClass().getName()); }
		public void bannerDidFail(Exception e) { mEvents.add("bannerFail"); }
		public void interstitialDidLoad() { mEvents.add("interstitial"); }
		public void interstitialDidFail(Exception e) { mEvents.add("interstitialFail"); }
		public void interstitialDisappear() { mEvents.add("disappear"); }
		public void nativeObjectDidLoad(MNGNativeObject o) { mNative = o; mEvents.add("native"); }
		public void nativeObjectDidFail(Exception e) { mEvents.add("nativeFail"); }
	}

	/**
	 * Builds a one-placement config. The argument more is pasted right after the id, so it must
	 * start with a comma, as in ",'capping':2". config("/1234/home", "", String.format(DFP, 0))
	 * gives {"placements":[{"id":"/1234/home","adservers":{"dfp":{"priority":0,...}}}]}.
	 */
	static String config(String placement, String more, String... servers) {
		return ("{'placements':[{'id':'" + placement + "'" + more + ",'adservers':{" + String.join(",", servers) + "}}]}").replace('\'', '"');
	}

	/**
	 * Formats the time fromNowMs away from now as an HTTP date, in English whatever the JVM's
	 * locale. A negative value gives a date in the past, e.g. -60000 is a minute ago.
	 */
	static String httpDate(long fromNowMs) {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).format(new Date(System.currentTimeMillis() + fromNowMs));
	}

	@Before
	public void setUp() throws Exception {
		// Tests index AdStandIn.loads from 0 and add SDKs to noFill and silent, so this state is
		// reset before each test.
		AdStandIn.reset();
		mDispatcher = new MNGDispatcherServer(0).useAsDispatcher();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Requests are expected to carry this ANDROID_ID: in the dispatcher path and as MngPerf's
		// userId.
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	@After
	public void tearDown() {
		mDispatcher.stop();
		System.clearProperty("soltebex.dispatcher.url");
	}

	SolteBexFactory factory(String placement) {
		SolteBexFactory factory = new SolteBexFactory(mActivity);
		// The value 5 is expected to reach SmartAdServer as a 5000 timeout. One Listener fills all
		// three roles, so every callback lands in the same mEvents.
		factory.setTimeOut(5);
		Listener listener = new Listener();
		factory.setBannerListener(listener);
		factory.setInterstitialListener(listener);
		factory.setNativeListener(listener);
		factory.setPlacementId(placement);
		return factory;
	}

	void waitEvents(int n) throws InterruptedException {
		waitEvents(n, 0);
	}

	/** Lets the main thread run (stepMs of its clock per step) until n events came. */
	void waitEvents(int n, long stepMs) throws InterruptedException {
		// Each step sleeps 10 ms so SDK threads can answer, then runs the main looper. With stepMs
		// 0, only tasks already due run; a larger step moves the clock on so that delayed tasks
		// such as load timeouts fire. After at most 1000 steps, about 10 seconds, the exact count
		// is asserted, so a missing event fails, and so does a surplus one that came in the same
		// step.
		for (int i = 0; i < 1000 && mEvents.size() < n; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
		}
		assertEquals(n, mEvents.size());
	}

	List<Object> loaded(String key) {
		List<Object> values = new ArrayList<Object>();
		// Gives one value per load in request order, or null where a load lacks the key. For
		// example, loaded("sdk") gives [fb] when only Facebook was asked.
		for (Map<String, Object> load : AdStandIn.loads) values.add(load.get(key));
		return values;
	}

	@Test
	public void bannerComesFromTheFirstServerByPriority() throws Exception {
		// FB has priority 1 and DFP 2, so FB is tried first, and its fill ends the search before
		// DFP is asked.
		mDispatcher.serve(config("/1234/home", "", String.format(DFP, 2), String.format(FB, 1)), null);
		SolteBexFactory factory = factory("/1234/home");

		assertTrue(factory.createBanner(new MNGFrame(320, 50)));
		assertTrue(factory.isBusy());
		// createBanner returns false while isBusy is true.
		assertFalse(factory.createBanner(new MNGFrame(320, 50)));
		waitEvents(1);

		assertEquals("banner com.facebook.ads.AdView", mEvents.get(0));
		assertFalse(factory.isBusy());
		// The dispatcher request is expected to hold only the 1234 of the placement id, plus the
		// ANDROID_ID from setUp.
		assertEquals("/v1.2.4/1234 android-id=a1b2c3", mDispatcher.getReceived().get(0).toString());
		assertEquals(List.of("fb"), loaded("sdk"));
		factory.releaseMemory();
	}

	@Test
	public void interstitialThroughEachServer() throws Exception {
		String[] servers = { DFP, FB, SAS, MNGPERF };
		for (String server : servers) {
			mEvents.clear();
			mDispatcher.serve(config("/1234/inter", "", String.format(server, 0)), null);
			SolteBexFactory factory = factory("/1234/inter");
			assertTrue(factory.createInterstitial(null, true));
			waitEvents(1);
			// SmartAdServer shows its interstitial itself once loaded
			boolean shownBySdk = server == SAS;
			assertEquals(!shownBySdk, factory.isInterstitialReady());
			assertEquals(!shownBySdk, factory.displayInterstitial());
			assertFalse(factory.isInterstitialReady());
			assertTrue(AdStandIn.closeInterstitial());
			shadowOf(Looper.getMainLooper()).idle();
			// Every server must end with exactly these two events. The format string is the
			// failure message, so it names the server that failed.
			assertEquals(server, List.of("interstitial", "disappear"), mEvents);
			if (server == MNGPERF) assertEquals("https://mobile.sample-network.example", AdStandIn.loads.get(AdStandIn.loads.size() - 1).get("url"));
			factory.releaseMemory();
		}
	}

	@Test
	@Config(qualifiers = "xxhdpi") // Robolectric's fonts keep one height: the modal ad needs a screen this dense
	public void interstitialThroughNorviNex() throws Exception {
		// The field is static, so its value survives from one test to the next in the JVM.
		// setAccessible lifts the access check, and set with a null target writes the static
		// field.
		Field sdk = AFSDKFactory.class.getDeclaredField("m_afAdSDK");
		sdk.setAccessible(true);
		sdk.set(null, null); // a NorviNex SDK of its own, not prepared by an earlier test
		NorviNexServer norvinex = new NorviNexServer(0).useAsProxy();
		try {
			// The server answers the SDK's ad request with one modal ad whose icon and screenshot
			// both point at /s.png.
			norvinex.answer("/ws/adunit/android/AndroidAdsJSon.php", "{'expiration':{'ttl':600},'ads':[{'uid':901,"
					+ "'adformats':{'modal':{}},'app':{'id':11,'title':'App','price':'0','pkgName':'a.b',"
					+ "'iconURL':'http://i.example/s.png','screenShotURLs':['http://i.example/s.png']}}]}");
			byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", Base64.DEFAULT);
			// The same image bytes answer both /s.png and /s.png=h256, so either path gets an
			// image.
			norvinex.answer("/s.png", 200, png).answer("/s.png=h256", 200, png);
			mDispatcher.serve(config("/1234/inter", "", "'norviNex':{'params':{'secretKey':'sk1','sdkToken':'tk1'}}"), null);
			SolteBexFactory factory = factory("/1234/inter");

			assertTrue(factory.createInterstitial(null, false));
			waitEvents(1);
			assertEquals("interstitial", mEvents.get(0));
			// The sdkToken tk1 from the config must have reached the NorviNex server in at least
			// one request.
			assertFalse(norvinex.received("tk1").isEmpty());
			assertTrue(factory.isInterstitialReady());
			assertTrue(factory.displayInterstitial());
			ViewGroup content = mActivity.findViewById(android.R.id.content);
			// The modal view reaches the content layout later. The loop idles for up to about 10
			// seconds until an AFSushiView is the last child, which is then dismissed.
			for (int i = 0; i < 1000 && !(content.getChildAt(content.getChildCount() - 1) instanceof AFSushiView); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			((AFSushiView) content.getChildAt(content.getChildCount() - 1)).onAdDismissed(true);
			// Steps of 100 ms let delayed main-thread work after the dismissal run, so that
			// disappear arrives.
			waitEvents(2, 100);
			assertEquals("disappear", mEvents.get(1));
			factory.releaseMemory();
		} finally {
			norvinex.stop();
		}
	}

	@Test
	public void nativeAdFromFacebook() throws Exception {
		mDispatcher.serve(config("/1234/native", "", String.format(FB, 0)), null);
		SolteBexFactory factory = factory("/1234/native");

		assertTrue(factory.createNative(null));
		waitEvents(1);

		assertEquals("native", mEvents.get(0));
		// The body is expected to be built from the placementId 123_456 of the FB entry.
		assertEquals("Native ad of placement 123_456", mNative.getBody());
	}

	@Test
	public void preferenceReachesTheRequests() throws Exception {
		AdStandIn.noFill.add(AdStandIn.SAS);
		AdStandIn.noFill.add(AdStandIn.DFP);
		// SAS (priority 0) and DFP (priority 1) find no ad, so all three are tried and MngPerf
		// (priority 2) fills. That puts SAS, DFP and MngPerf at loads 0, 1 and 2.
		mDispatcher.serve(config("/1234/home", "", String.format(SAS, 0), String.format(DFP, 1), String.format(MNGPERF, 2)), null);
		MNGPreference preference = new MNGPreference();
		preference.setAge(30);
		preference.setGender(MNGPreference.MNGGender.MNGGenderFemale);
		Location location = new Location("gps");
		location.setLatitude(48.85);
		preference.setLocation(location);
		preference.setKeyword("loto");

		assertTrue(factory("/1234/home").createInterstitial(preference, true));
		waitEvents(1);

		assertEquals("interstitial", mEvents.get(0));
		Map<String, Object> sas = AdStandIn.loads.get(0), dfp = AdStandIn.loads.get(1), perf = AdStandIn.loads.get(2);
		// Each SDK gets the preference in its own form: the keyword as SAS's target, and gender 2
		// and a birthday at DFP.
		assertEquals("loto", sas.get("target"));
		assertEquals(location, sas.get("location"));
		assertEquals(2, dfp.get("gender"));
		assertEquals(location, dfp.get("location"));
		// Whole years are taken by integer division by 365 days. Thirty calendar years are about
		// 10957 days, and 10957 / 365 truncates to 30, so leap days don't reach 31.
		long years = (System.currentTimeMillis() - ((Date) dfp.get("birthday")).getTime()) / (365L * 24 * 3600 * 1000);
		assertEquals(30, years);
		assertEquals("F", perf.get("gender"));
		assertEquals(30, perf.get("age"));
		assertEquals("a1b2c3", perf.get("userId"));
	}

	@Test
	public void badIdIsRefusedAndTheNextServerTried() throws Exception {
		// DFP loses its unitId and SAS gets siteId x. Both are expected to be refused before any
		// load, since loaded("sdk") holds only fb.
		mDispatcher.serve(config("/1234/home", "", String.format(DFP, 0).replace("/6499/ad", ""),
				String.format(SAS, 1).replace("'10'", "'x'"), String.format(FB, 2)), null);

		assertTrue(factory("/1234/home").createBanner(new MNGFrame(320, 50)));
		waitEvents(1);

		assertEquals("banner com.facebook.ads.AdView", mEvents.get(0));
		assertEquals(List.of("fb"), loaded("sdk"));
	}

	@Test
	public void failedAndTimedOutServersFallToTheNext() throws Exception {
		// MngPerf (priority 0, SDK adsdk) finds no ad. FB (1) and SAS (2) never answer, and DFP
		// (3) fills. Only a timeout moves the factory past each silent one.
		AdStandIn.noFill.add(AdStandIn.ADSDK);
		AdStandIn.silent.add(AdStandIn.FACEBOOK);
		AdStandIn.silent.add(AdStandIn.SAS);
		mDispatcher.serve(config("/1234/home", "", String.format(DFP, 3), String.format(SAS, 2),
				String.format(FB, 1), String.format(MNGPERF, 0)), null);

		assertTrue(factory("/1234/home").createBanner(new MNGFrame(320, 50)));
		// Steps of 1000 ms move the main clock on, so the FB and SAS timeouts fire within the step
		// budget.
		waitEvents(1, 1000);

		assertEquals("banner com.google.android.gms.ads.doubleclick.PublisherAdView", mEvents.get(0));
		assertEquals(List.of("adsdk", "fb", "sas", "dfp"), loaded("sdk"));
		// MngPerf's ads are asked for over TLS
		assertEquals("https://mobile.sample-network.example", AdStandIn.loads.get(0).get("url"));
		// SmartAdServer was given the factory's timeout, Facebook its own one of the config
		assertEquals(5000, AdStandIn.loads.get(2).get("timeout"));
	}

	@Test
	public void noServerLeftEndsInBannerDidFail() throws Exception {
		AdStandIn.noFill.add(AdStandIn.DFP);
		mDispatcher.serve(config("/1234/home", "", String.format(DFP, 0)), null);
		SolteBexFactory factory = factory("/1234/home");

		assertTrue(factory.createBanner(new MNGFrame(320, 50)));
		waitEvents(1);

		assertEquals("bannerFail", mEvents.get(0));
		assertFalse(factory.isBusy());
	}

	@Test
	public void configIsKeptUntilItExpires() throws Exception {
		SolteBexFactory factory = factory("/1234/home");
		mDispatcher.serve(config("/1234/home", "", String.format(DFP, 0)), httpDate(-60000));
		// The first config expired a minute ago, so asks 1 and 2 each fetch it again and load dfp.
		// Before ask 3, an FB config valid for an hour is served and fetched, and ask 4 reuses it.
		// That makes three requests and the loads dfp, dfp, fb, fb.
		for (int i = 1; i <= 4; i++) {
			if (i == 3) mDispatcher.serve(config("/1234/home", "", String.format(FB, 0)), httpDate(3600000));
			assertTrue(factory.createBanner(new MNGFrame(320, 50)));
			waitEvents(i);
		}
		// expired config fetched again, then the one not expired kept
		assertEquals(3, mDispatcher.getReceived().size());
		assertEquals(List.of("dfp", "dfp", "fb", "fb"), loaded("sdk"));
	}

	@Test
	public void cappingLetsOneAdThroughEveryCappingAsks() throws Exception {
		mDispatcher.serve(config("/1234/capped", ",'capping':2", String.format(DFP, 0)), null);
		SolteBexFactory factory = factory("/1234/capped");
		// Ask 1 loads and ask 2 is capped without a load. Ask 3 loads again, giving two loads for
		// three asks.
		for (int i = 1; i <= 3; i++) {
			assertTrue(factory.createBanner(new MNGFrame(320, 50)));
			waitEvents(i);
		}
		assertEquals("bannerFail", mEvents.get(1));
		assertEquals(2, AdStandIn.loads.size());
	}
}
