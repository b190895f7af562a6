/*
 * Tests of ad unit JSON parsing and of image downloads, run under Robolectric. The first two tests
 * parse the same JSON and check which ads each format queue and flat request type yields, and how
 * capping entries are keyed. The third test serves images from a local server and runs the main
 * looper until both image requests have reported to the listener.
 */
package com.norvinex.adUnitJAR.adUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.norvinex.adUnitJAR.adUnit.Ad.AFFlatAdType;
import com.norvinex.stub.NorviNexServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdUnitTest {

	/**
	 * Ad 901 has modal and modal_um, 902 has ssm_gm and banner, and 903 has ssm_ge and ssm_c; only
	 * 901's app has a package, a price and a screenshot.
	 */
	static final String JSON = "{'expiration':{'ttl':600},"
			+ "'ads':["
			+ "{'uid':901,'adformats':{'modal':{},'modal_um':{}},'app':{'id':11,'pkgName':'a.b','price':0,'screenShotURLs':['http://i/s.png']}},"
			+ "{'uid':902,'adformats':{'ssm_gm':{},'banner':{}},'app':{'id':12}},"
			+ "{'uid':903,'adformats':{'ssm_ge':{},'ssm_c':{}},'app':{'id':13}}],"
			+ "'capping':{'adformats':{'modal_um':{'daily':3}},'apps':{'11':{'daily':2}},'campaigns':{'901':{'alltime':5}}}}";

	static AFAdRequest request(AFFlatAdType type) {
		return new AFAdRequest(RuntimeEnvironment.getApplication()).setFlatType(type);
	}

	/**
	 * Keeps the queue's iteration order, so the assertions also check the order of the ads.
	 */
	static List<Long> uids(Queue<Ad> ads) {
		List<Long> uids = new ArrayList<Long>();
		for (Ad ad : ads) uids.add(ad.getUid());
		return uids;
	}

	@Test
	public void parsesAdsByFormatAndMatchesRequests() throws Exception {
		AdUnit adUnit = AdUnit.parseFromJSon(JSON);

		assertEquals(600, adUnit.getTtl());
		assertEquals(3, adUnit.getAds().size());
		App app = adUnit.getAds().get(0).getApp();
		assertEquals(11, app.getId());
		// The numeric price 0 in the JSON comes back as the string "0".
		assertEquals("0", app.getPrice());
		assertEquals("http://i/s.png", app.getScreenShotURLs().get(0));

		// Only 901 counts as modal; 902 and 903 are both in-stream, in their JSON order.
		assertEquals(List.of(901L), uids(adUnit.getModalAds()));
		assertEquals(List.of(902L, 903L), uids(adUnit.getInStreamAds()));
		// The UraMaki request picks the ad with modal_um and the Sashimi_c request the ad with
		// ssm_c; an invalid type matches nothing.
		assertEquals(List.of(901L), uids(adUnit.findMatchingAds(request(AFFlatAdType.AFFlatAdTypeUraMaki))));
		assertEquals(List.of(903L), uids(adUnit.findMatchingAds(request(AFFlatAdType.AFFlatAdTypeSashimi_c))));
		assertTrue(adUnit.findMatchingAds(request(AFFlatAdType.AFFlatAdTypeInvalid)).isEmpty());
		// the queues handed out are the caller's own: removing from one leaves the ad unit whole
		adUnit.getInStreamAds().clear();
		assertEquals(2, adUnit.getInStreamAds().size());
	}

	@Test
	public void cappingIsLookedUpByFormatAppAndCampaign() throws Exception {
		Capping capping = AdUnit.parseFromJSon(JSON).getCapping();

		assertEquals(3, capping.getAdFormats().get("modal_um").getDaily());
		assertEquals(AFFlatAdType.AFFlatAdTypeUraMaki, capping.getAdFormats().get("modal_um").getFlatType());
		// Only formats named under capping get an entry, so modal, which ad 901 has, is absent.
		assertFalse(capping.getAdFormats().containsKey("modal"));
		// The app and campaign maps are keyed by integer ids, although the JSON keys are strings.
		assertEquals(2, capping.getApps().get(11).getDaily());
		assertEquals(5, capping.getCampaigns().get(901).getAlltime());
	}

	@Test
	public void imageRequestDeliversBitmapsOrFails() throws Exception {
		final byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", Base64.DEFAULT);
		// Only two paths are answered; /missing.png has no answer set up.
		NorviNexServer server = new NorviNexServer(0).answer("/icon.png=h256", 200, png).answer("/icon.png", 200, png);
		String base = "http://127.0.0.1:" + server.getPort();
		try {
			final List<String> results = new ArrayList<String>();
			AFImageRequestEvents listener = new AFImageRequestEvents() {
				public void onImageRequestSuccess(AFImageRequest r) { results.add("ok " + r.getAdAppId()); }
				public void onImageRequestFailure(AFImageRequest r) { results.add("failed " + r.getAdAppId()); }
			};
			AFImageRequest good = new AFImageRequest(RuntimeEnvironment.getApplication(), 11);
			good.addListener(listener);
			good.addImageForDownload(base + "/icon.png=h256");
			good.download();
			AFImageRequest bad = new AFImageRequest(RuntimeEnvironment.getApplication(), 12);
			bad.addListener(listener);
			bad.addImageForDownload(base + "/icon.png");
			// One failing image out of two makes the whole request report failure and keep no
			// bitmap, as the later assertions show.
			bad.addImageForDownload(base + "/missing.png");
			bad.download();

			// Results arrive through the main looper, so this loop sleeps and idles it, at most
			// 500 rounds of 10 ms, until both results are in.
			for (int i = 0; i < 500 && results.size() < 2; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(List.of("ok 11", "failed 12"), results);
			assertNotNull(good.getImageBitmapForUrl(base + "/icon.png=h256"));
			assertTrue(bad.isCompleted());
			assertNull(bad.getImageBitmapForUrl(base + "/icon.png"));
		}
		finally {
			server.stop();
		}
	}
}
