/*
 * Runs MainActivity's banner AdView against the dispatcher shared by the class. With a config it
 * shows the DFP ad; without one it retries and then hides.
 */
package fr.obderia.wyniki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

import java.time.Duration;

import fr.obderia.wyniki.views.AdView;
import standin.AdStandIn;

public class BannerTest extends WynikiTestBase {

	static final String CONFIG = "{'placements':[{'id':'/wyniki/banner','adservers':{'dfp':{'priority':0,'params':{'unitId':'/6499/wyniki'}}}}]}".replace('\'', '"');

	@Test
	public void bannerLoadsThroughTheDispatcher() throws Exception {
		AdStandIn.reset();
		sDispatcher.serve(CONFIG, null);
		// The dispatcher keeps earlier tests' requests, so counting starts here.
		int requests = sDispatcher.getReceived().size();
		AdView adView = launch().findViewById(R.id.adView);

		waitFor(() -> adView.getChildCount() == 1 && !(adView.getChildAt(0) instanceof ProgressBar));
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals("/v1.2.4/wyniki", sDispatcher.getReceived().get(requests).path);
		assertEquals("/6499/wyniki", AdStandIn.loads.get(0).get("unitId"));
	}

	@Test
	public void bannerRetriesThreeTimesThenHides() throws Exception {
		// No config is served here, since setUpDevice serves null before each test.
		int requests = sDispatcher.getReceived().size();
		AdView adView = launch().findViewById(R.id.adView);
		assertEquals(View.VISIBLE, adView.getVisibility());

		for (int i = 0; i < 300 && adView.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(View.GONE, adView.getVisibility());
		// Four requests are expected: the first load and three retries, each step moving the main
		// clock 100 ms.
		assertEquals(4, sDispatcher.getReceived().size() - requests);
	}
}
