package com.norvinex.adUnitJAR.sdkimpl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.stub.NorviNexServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The NorviNex stand-in, an activity and a fresh SDK from the factory, as a new process gets them. */
// the SDK is a library: a plain application hosts it, not the app's own. A phone screen of today
// (Robolectric's fonts keep one height whatever their size: the modal views need a button taller than it)
@Config(application = android.app.Application.class, qualifiers = "xxhdpi")
public abstract class NorviNexTestBase {

	/**
	 * Paths the tests answer on the server and look up in its received requests.
	 */
	protected static final String ADUNIT = "/ws/adunit/android/AndroidAdsJSon.php";
	protected static final String EVENTS = "/ws/sdk/generic/v2/processevents.php";
	protected static final String OPS = "/ws/adunit/ops.php";
	protected static final String CALLBACK = "/callback.php";
	protected static final String DICTIONARY = "/ws/generic/dictionary.php";

	protected NorviNexServer server;
	protected Activity activity;
	protected DefaultAFAdSDK sdk;
	/** The delegate calls, in order ("onModalAdFailedToDisplay(ERROR)" with their argument). */
	protected final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * A proxy records every delegate method the interface declares, without a hand-written stub
	 * for each one.
	 */
	protected final AFAdSDKEventsDelegate delegate = (AFAdSDKEventsDelegate) Proxy.newProxyInstance(
			AFAdSDKEventsDelegate.class.getClassLoader(), new Class<?>[] { AFAdSDKEventsDelegate.class },
			(proxy, method, args) -> {
				// equals, hashCode and toString of the proxy reach this handler too. They are
				// answered here by identity so they never land in calls.
				if (method.getDeclaringClass() == Object.class) {
					return method.getName().equals("equals") ? proxy == args[0]
							: method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "delegate";
				}
				// Only the first argument is kept. A method with no arguments is recorded by its
				// name alone.
				calls.add(method.getName() + (args == null ? "" : "(" + args[0] + ")"));
				return null;
			});

	/** An ad: campaign uid, app id, formats; the app's images are on the stand-in. */
	protected static String ad(int uid, int appId, String... formats) {
		StringBuilder f = new StringBuilder();
		// Each format becomes an empty object keyed by its name, joined by commas: "ssm_gm",
		// "ssm_c" give "ssm_gm":{},"ssm_c":{}.
		for (String format : formats) f.append(f.length() > 0 ? "," : "").append('"').append(format).append("\":{}");
		return "{\"uid\":" + uid + ",\"adformats\":{" + f + "},\"app\":{\"id\":" + appId + ",\"title\":\"App " + appId
				+ "\",\"category\":\"Puzzle\",\"tagline\":\"Fun\",\"price\":\"0\",\"pkgName\":\"com.example.app" + appId + "\","
				+ "\"iconURL\":\"http://static-vendor.example/img/" + appId + "/icon=h256\","
				+ "\"screenShotURLs\":[\"http://static-vendor.example/img/" + appId + "/shot.png\"]}}";
	}

	protected static String adUnit(String capping, String... ads) {
		// capping goes in as raw JSON, so callers pass an object such as "{}".
		return "{\"expiration\":{\"ttl\":3600},\"capping\":" + capping + ",\"ads\":[" + String.join(",", ads) + "]}";
	}

	@Before
	public void startStandIn() throws Exception {
		server = new NorviNexServer(0).useAsProxy();
		// ad() builds image paths from the app id, and only ids 11 to 29 get an answer here.
		for (int appId = 11; appId < 30; appId++) {
			server.answer("/img/" + appId + "/icon=h256", 200, png(96, 96));
			server.answer("/img/" + appId + "/shot.png", 200, png(180, 320));
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = newSdk();
	}

	@After
	public void stopStandIn() {
		// onStop can send the pending events, so it runs while the server is still up.
		sdk.onStop();
		server.stop();
	}

	/** The factory's SDK of a process that starts now (the earlier one is gone with its process). */
	protected static DefaultAFAdSDK newSdk() throws Exception {
		// The factory keeps its SDK in a static field that outlives a test. Clearing it keeps
		// getAFAdSDK from handing back the previous instance.
		Field f = AFSDKFactory.class.getDeclaredField("m_afAdSDK");
		f.setAccessible(true);
		f.set(null, null);
		return (DefaultAFAdSDK) AFSDKFactory.getAFAdSDK();
	}

	/** What an app does in onCreate/onStart: keys, features, delegate, prepare, start. */
	protected void start(DefaultAFAdSDK sdk) {
		// Keys, features and delegate are set before prepare and onStart, in the order an app
		// uses.
		sdk.setAPIKey("KEY").setAPISecret("SECRET")
				.setFeatures(Arrays.asList(AFAdSDK.AFAdSDKFeature.AFSDKFeatureMonetization))
				.addEventsDelegate(delegate);
		sdk.prepare(activity);
		sdk.onStart(activity);
	}

	protected void startAndLoad(String adUnitJson) throws Exception {
		// The ad unit answer has to be in place before start, which requests it.
		server.answer(ADUNIT, adUnitJson);
		start(sdk);
		waitFor(() -> calls.contains("onAdsLoaded"));
	}

	/** Lets the main looper run (its clock moves on) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 20 ms real sleep, about 6 s of wall time. Each round moves the
		// looper clock 50 ms, 15 s in all. The sleep lets background threads progress, and idleFor
		// runs the main-thread tasks that are due.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Checked again so that a timeout fails the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	protected static void idle(int millis) throws InterruptedException {
		// This runs millis / 20 rounds: idle(1000) is 50 rounds, 1 s real and 2.5 s of looper
		// time. Below 20 ms it does nothing.
		for (int i = 0; i < millis / 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The view of that class added to the activity's content, or null. */
	protected <T extends View> T shown(Class<T> viewClass) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			// Only direct children of content are searched, and the first match wins.
			if (viewClass.isInstance(content.getChildAt(i))) return viewClass.cast(content.getChildAt(i));
		}
		return null;
	}

	protected static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The last request received for the path: its URL and body, URL-decoded. */
	protected String last(String path) throws Exception {
		List<NorviNexServer.Request> received = server.received(path);
		// Throws if nothing was received on the path. URL and body are joined by one space before
		// decoding.
		NorviNexServer.Request r = received.get(received.size() - 1);
		return URLDecoder.decode(r.url + " " + r.body, "UTF-8");
	}

	protected static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Marks one pixel per column at y = x * height / width, so for 180 by 320, x = 90 gives y
		// = 160.
		for (int x = 0; x < width; x++) image.setRGB(x, x * height / width, 0x3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
