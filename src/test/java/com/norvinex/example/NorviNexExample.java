/*
 * Runs the SDK end to end as an app's activity would. The local servers answer the ad unit,
 * events, dictionary and image paths. The SDK is prepared and started, shows a modal ad, and
 * builds an in-stream view. It is then stopped, and every request the servers got is printed.
 * waitFor and idle sleep real time between main-looper drains so work on other threads can finish.
 */
package com.norvinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.stub.NorviNexServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example of the NorviNex SDK in an app's activity: a modal (Sushi) ad and an in-stream
 * (Sashimi) view, the NorviNex servers being the stand-in on 127.0.0.1.
 * Run: mvn -B -q test -Dtest=NorviNexExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xxhdpi")
public class NorviNexExample {

	/**
	 * Ad unit with a one-hour ttl and two ads: 901 offers only the modal format, 911 only the
	 * minimal in-stream format, and their image URLs point at paths answered below.
	 */
	static final String AD_UNIT = "{\"expiration\":{\"ttl\":3600},\"ads\":["
			+ "{\"uid\":901,\"adformats\":{\"modal\":{}},\"app\":{\"id\":11,\"title\":\"Puzzle Star\",\"category\":\"Puzzle\","
			+ "\"tagline\":\"Slide the stars\",\"price\":\"0\",\"pkgName\":\"com.example.puzzlestar\","
			+ "\"iconURL\":\"http://static-vendor.example/img/11/icon=h256\",\"screenShotURLs\":[\"http://static-vendor.example/img/11/shot.png\"]}},"
			+ "{\"uid\":911,\"adformats\":{\"ssm_gm\":{}},\"app\":{\"id\":21,\"title\":\"Word Garden\",\"category\":\"Word\","
			+ "\"tagline\":\"Grow your words\",\"price\":\"1.99\",\"pkgName\":\"com.example.wordgarden\","
			+ "\"iconURL\":\"http://static-vendor.example/img/21/icon=h256\",\"screenShotURLs\":[\"http://static-vendor.example/img/21/shot.png\"]}}]}";

	@Test
	public void run() throws Exception {
		NorviNexServer servers = new NorviNexServer(0).useAsProxy();
		servers.answer("/ws/adunit/android/AndroidAdsJSon.php", AD_UNIT)
				.answer("/ws/sdk/generic/v2/processevents.php", "ACK")
				.answer("/ws/generic/dictionary.php", "{\"en\":{\"DOWNLOAD\":\"INSTALL\"}}");
		// Both apps get a blank 96 by 96 icon and a 180 by 320 screenshot.
		for (String app : new String[] { "11", "21" }) {
			servers.answer("/img/" + app + "/icon=h256", 200, png(96, 96)).answer("/img/" + app + "/shot.png", 200, png(180, 320));
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// the app's onCreate and onStart
		final AFAdSDK sdk = AFSDKFactory.getAFAdSDK();
		// Key and secret, the monetization feature only, and a delegate that prints each callback.
		sdk.setAPIKey("EXAMPLE-KEY").setAPISecret("EXAMPLE-SECRET")
				.setFeatures(Arrays.asList(AFAdSDK.AFAdSDKFeature.AFSDKFeatureMonetization))
				.setEventsDelegate(new PrintingDelegate());
		sdk.prepare(activity);
		sdk.onStart(activity);
		// Fails with "timed out" if the ads are not loaded within waitFor's rounds.
		waitFor(sdk::areAdsLoaded);

		// a modal ad
		System.out.println("Sushi ad available: " + sdk.isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi));
		sdk.requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi, activity);
		// The modal ad counts as on screen once the content view has a child; idle(1000) then
		// gives its display time to finish.
		waitFor(() -> ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
		idle(1000);
		System.out.println("modal ad on screen: " + sdk.isModalAdDisplayingNow());

		// an in-stream ad
		final AFAdSDKSashimiView view = sdk.sashimiViewForFormat(AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal,
				() -> new AFAdSDK.AFAdSize(1080, 200), activity);
		// Waits for the icon so the printed texts come from a fully filled view.
		waitFor(() -> view.getAdIconBitmap() != null);
		System.out.println("Sashimi view: " + view.getTitleText() + " / " + view.getCategoryText() + " / " + view.getTaglineText()
				+ " / " + view.getPriceText() + " / button " + view.getCallToActionButtonText());
		// Released before onStop, so the view's events are in the batch sent at stop.
		sdk.releaseSashimiView(view);

		// the app's onStop: events go to the events server
		sdk.onStop();
		waitFor(() -> !servers.received("processevents.php").isEmpty());
		System.out.println("the NorviNex servers received:");
		for (NorviNexServer.Request r : servers.received()) {
			// Decoded so the printed requests show their query text plainly.
			System.out.println("  " + URLDecoder.decode(r.toString(), "UTF-8"));
		}
		servers.stop();
	}

	/**
	 * Prints each callback's name as it arrives, so the output shows their order.
	 */
	static class PrintingDelegate implements AFAdSDKEventsDelegate {
		void print(String s) { System.out.println("delegate: " + s); }
		public void onEngageSDKInitialized() { print("onEngageSDKInitialized"); }
		public void onAdUnitInitialized() { print("onAdUnitInitialized"); }
		public void onAdsLoaded() { print("onAdsLoaded"); }
		public void onModalAdAvailable() { print("onModalAdAvailable"); }
		public void onModalAdPreDisplay() { print("onModalAdPreDisplay"); }
		public void onModalAdDisplayed() { print("onModalAdDisplayed"); }
		public void onModalAdFailedToDisplay(AFAdSDKError error) { print("onModalAdFailedToDisplay " + error.getDescription()); }
		public void onModalAdPreDismiss() { print("onModalAdPreDismiss"); }
		public void onModalAdDismissed() { print("onModalAdDismissed"); }
		public void onInStreamAdAvailable() { print("onInStreamAdAvailable"); }
		public void onLeaveApplication() { print("onLeaveApplication"); }
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 rounds of idle(20), about 6 seconds of real sleep, stopping as soon as the
		// condition holds.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			idle(20);
		}
		// Checked once more so a condition that became true in the last round still passes.
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	static void idle(int millis) throws InterruptedException {
		// Each round sleeps 20 ms of real time and moves the looper's clock 50 ms, so idle(1000)
		// is 50 rounds: 1 s real, 2.5 s on the looper. A value such as 30 rounds up to 2 rounds.
		for (int i = 0; i < millis; i += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image of the given size, written as PNG bytes for the image paths to serve.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
