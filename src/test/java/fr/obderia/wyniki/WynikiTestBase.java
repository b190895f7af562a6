package fr.obderia.wyniki;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.app.UiAutomation;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.stub.ParseServer;
import com.soltebex.stub.MNGDispatcherServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does against the stand-ins: installed with its normal permissions granted,
 * then its Application, then its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class WynikiTestBase {

	/**
	 * These are static and shared by every test of the class. They start once before the
	 * Application exists and stop after the last test.
	 */
	static ParseServer sParse;
	static MNGDispatcherServer sDispatcher;

	/** The app's AsyncTasks, run when the test says so. */
	final List<Runnable> mBackground = new ArrayList<Runnable>();
	MainActivity mActivity;

	// The Application reads its settings when it is created: the servers start before
	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 takes any free port, so parallel runs don't clash.
		sParse = new ParseServer(0);
		System.setProperty("wyniki.parse.server", sParse.getUrl());
		sDispatcher = new MNGDispatcherServer(0).useAsDispatcher();
	}

	@AfterClass
	public static void stopServers() {
		sParse.stop();
		sDispatcher.stop();
		// Both properties are cleared here, including the one useAsDispatcher set, so the next
		// test class starts without them.
		System.clearProperty("wyniki.parse.server");
		System.clearProperty("soltebex.dispatcher.url");
	}

	@Before
	public void setUpDevice() {
		// Each test starts with the dispatcher answering 404 until it serves a config itself.
		sDispatcher.serve(null, null);
		// From here on, AsyncTasks are only queued in mBackground. Nothing runs them except
		// runBackground().
		ShadowPausedAsyncTask.overrideExecutor(mBackground::add);
		// the installer grants the normal permissions the manifest asks for, before the Application starts
		UiAutomation installer = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().getUiAutomation();
		installer.grantRuntimePermission("fr.obderia.wyniki", Manifest.permission.INTERNET);
		installer.grantRuntimePermission("fr.obderia.wyniki", Manifest.permission.ACCESS_NETWORK_STATE);
		// A fixed ANDROID_ID, so the android-id header the dispatcher receives is always "a1b2c3".
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	MainActivity launch() {
		// setup() takes the activity through create, start, resume and visible.
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return mActivity;
	}

	/** Runs the AsyncTasks started so far, then their results on the main thread. */
	void runBackground() {
		// The loop runs until the queue is empty, because a result posted to the main thread may
		// start new AsyncTasks. Those run in the same call, in the order they were started.
		while (!mBackground.isEmpty()) {
			mBackground.remove(0).run();
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread and the SDKs' threads run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The limit is 10 s. Each round idles the main looper, then sleeps 10 ms so the SDKs' own
		// threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Each index steps into a child, casting the current view to ViewGroup, so a non-group on the
	 * path throws. With no indexes, the view itself is returned.
	 */
	static ViewGroup child(View view, int... indexes) {
		for (int index : indexes) {
			view = ((ViewGroup) view).getChildAt(index);
		}
		return (ViewGroup) view;
	}

	static TextView text(View view, int... indexes) {
		// At least one index is needed, since an empty array makes copyOf throw. The last index
		// picks the TextView inside the group reached by the others.
		View parent = child(view, java.util.Arrays.copyOf(indexes, indexes.length - 1));
		return (TextView) ((ViewGroup) parent).getChildAt(indexes[indexes.length - 1]);
	}

	/** Text as shown, with the number groups' no-break spaces as plain spaces. */
	static String shown(TextView view) {
		return view.getText().toString().replace('\u202F', ' ').replace('\u00A0', ' ');
	}

	int color(int colorId) {
		return mActivity.getResources().getColor(colorId);
	}
}
