package com.soltebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.stub.MNGDispatcherServer;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AdStandIn;

/**
 * Example of the SolteBex SDK in an app's activity: a banner, an interstitial and a native ad,
 * the MNG dispatcher being the stand-in on 127.0.0.1 and the ad networks the stand-ins of stubs/.
 * Run: mvn -B -q test -Dtest=SolteBexExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SolteBexExample {

	// The app's placements "/appId/name": each with its ad servers by priority
	static final String CONFIG = ("{'placements':["
			+ "{'id':'/1234/banner','adservers':{'dfp':{'priority':0,'params':{'unitId':'/6499/example/banner'}},"
			+ "'fb':{'priority':1,'timeout':2000,'params':{'placementId':'1234_banner'}}}},"
			+ "{'id':'/1234/interstitial','capping':2,'adservers':{'smartAdServer':{'priority':0,'params':{'siteId':'10','pageId':'p1','formatId':'20'}},"
			+ "'fb':{'priority':1,'params':{'placementId':'1234_inter'}}}},"
			+ "{'id':'/1234/native','adservers':{'fb':{'priority':0,'params':{'placementId':'1234_native'}}}}]}").replace('\'', '"');

	/**
	 * Set by every callback, whether it loaded or failed. It is cleared before each ask, so
	 * waitFor stops at that ask's own outcome.
	 */
	boolean mDone;

	/**
	 * One listener serves all three formats: each callback prints its outcome and ends the current
	 * wait.
	 */
	class PrintingListener implements MNGBannerListener, MNGInterstitialListener, MNGNativeListener {
		public void bannerDidLoad(View view) { mDone = true; System.out.println("banner loaded: " + view.getClass().getName()); }
		public void bannerDidFail(Exception e) { mDone = true; System.out.println("banner failed: " + e.getMessage()); }
		public void interstitialDidLoad() { mDone = true; System.out.println("interstitial loaded"); }
		public void interstitialDidFail(Exception e) { mDone = true; System.out.println("interstitial failed: " + e.getMessage()); }
		public void interstitialDisappear() { mDone = true; System.out.println("interstitial closed"); }
		public void nativeObjectDidLoad(MNGNativeObject o) { mDone = true; System.out.println("native ad: " + o.getTitle() + " / " + o.getBody()); }
		public void nativeObjectDidFail(Exception e) { mDone = true; System.out.println("native failed: " + e.getMessage()); }
	}

	@Test
	public void run() throws Exception {
		MNGDispatcherServer dispatcher = new MNGDispatcherServer(0).useAsDispatcher();
		// the config holds for an hour: the dispatcher is asked once
		dispatcher.serve(CONFIG, new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).format(new Date(System.currentTimeMillis() + 3600000)));
		AdStandIn.reset();
		AdStandIn.noFill.add(AdStandIn.DFP); // DFP has no banner today: Facebook's comes next
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a7b5e1d4c80"); // the device's id
		PrintingListener listener = new PrintingListener();

		// a banner, as the app's AdView asks for one
		final SolteBexFactory banner = new SolteBexFactory(activity);
		// The timeout is in seconds: SmartAdServer is handed 5 as 5000 ms.
		banner.setTimeOut(5);
		// The app places the view itself, at the 320×50 size the banner was asked for, before the
		// shared listener hears of it.
		banner.setBannerListener(new MNGBannerListener() {
			public void bannerDidLoad(View view) {
				activity.addContentView(view, new FrameLayout.LayoutParams(320, 50));
				listener.bannerDidLoad(view);
			}
			public void bannerDidFail(Exception e) {
				listener.bannerDidFail(e);
			}
		});
		banner.setPlacementId("/1234/banner");
		banner.createBanner(new MNGFrame(320, 50));
		waitFor(() -> mDone);
		// There is one entry per network asked, in priority order: DFP's empty answer, then
		// Facebook's.
		System.out.println("ad servers asked: " + AdStandIn.loads);

		// an interstitial, shown by SmartAdServer as soon as it is loaded, with what is known of the user
		MNGPreference preference = new MNGPreference();
		preference.setAge(35);
		preference.setGender(MNGPreference.MNGGender.MNGGenderMale);
		preference.setKeyword("lottery");
		SolteBexFactory interstitial = new SolteBexFactory(activity);
		interstitial.setInterstitialListener(listener);
		interstitial.setPlacementId("/1234/interstitial");
		// mDone is still true from the banner: without this the wait would return at once.
		mDone = false;
		interstitial.createInterstitial(preference, true);
		waitFor(() -> mDone);
		// The close comes as its own event, interstitialDisappear, so mDone is cleared again.
		mDone = false;
		AdStandIn.closeInterstitial(); // the user closes it
		waitFor(() -> mDone);
		// the placement's capping of 2 lets the next ask go without an ad
		mDone = false;
		interstitial.createInterstitial(preference, true);
		// No network is asked for this one, and the listener hears a failure.
		waitFor(() -> mDone);

		// a native ad, laid out by the app
		SolteBexFactory nativeAd = new SolteBexFactory(activity);
		nativeAd.setNativeListener(listener);
		nativeAd.setPlacementId("/1234/native");
		mDone = false;
		nativeAd.createNative(null);
		waitFor(() -> mDone);

		System.out.println("dispatcher received: " + dispatcher.getReceived());
		banner.releaseMemory();
		interstitial.releaseMemory();
		nativeAd.releaseMemory();
		dispatcher.stop();
	}

	/**
	 * Sleeps so the SDK's threads can answer, then runs what they posted to the main looper. Gives
	 * up after 500 rounds, about 5 s, without failing, so a missing callback only shows as missing
	 * output.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
