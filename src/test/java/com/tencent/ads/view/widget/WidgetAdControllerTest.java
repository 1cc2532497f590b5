/*
 * Preloads widget ads through the WidgetAdManager singleton, waits for its response, then has a
 * WidgetAdController serve them for a play request and report one exposure. The worker looper is
 * paused around informAdExposure to show that the ping is not sent on the caller's thread. destroy
 * and a settle then let the ping and the monitor report reach the harness server.
 */
package com.tencent.ads.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.ads.common.utils.ThreadUtils;
import com.tencent.ads.view.AdRequest;
import com.tencent.tads.SdkHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetAdControllerTest {

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	@Test
	public void preloadedWidgetAdsAreServedForAPlayPingedAndReported() throws Exception {
		WidgetAdManager manager = WidgetAdManager.getInstance();
		manager.preloadAd();
		// Waits at most 200 times 20 ms for the preload's response, which the controller serves
		// from.
		for (int i = 0; i < 200 && manager.getResponse() == null; i++) {
			Thread.sleep(20);
			SdkHarness.settle();
		}

		WidgetAdController controller = new WidgetAdController();
		controller.loadAd(new AdRequest("v7", "c1", 10));
		WidgetAd loading = controller.getAd(10);
		// The ad for type 10 has a title and both images; type 13 is also served, and type 11 is
		// not.
		assertEquals("Loading ad", loading.getAdTitle());
		assertNotNull(loading.getAdImage());
		assertNotNull(loading.getAdMiniImage());
		assertEquals(13, controller.getAd(13).getAdType());
		assertNull(controller.getAd(11));

		// While the worker is paused nothing can be sent from it, so an empty /widget log shows
		// the caller's thread did not ping.
		shadowOf(ThreadUtils.getWorkerLooper()).pause();
		controller.informAdExposure(loading);
		assertTrue("pinged on the caller's thread", SdkHarness.SERVER.received("/widget").isEmpty());
		shadowOf(ThreadUtils.getWorkerLooper()).unPause();
		controller.destroy();
		SdkHarness.settle();
		adserver.StandInAdServer.Request ping = SdkHarness.SERVER.received("/widget").get(0);
		assertEquals("POST", ping.method);
		// The exposure ping is a POST with t=0 and the ad's oid 1001 in its body.
		assertTrue(ping.body.contains("t=0") && ping.body.contains("oid=1001"));
		assertEquals(1, SdkHarness.SERVER.received("widget?vid=v7").size());
		// The monitor report is the /qqnews/ request whose body has entries; its second entry
		// carries code 301.
		JSONObject monitor = new JSONObject(SdkHarness.SERVER.received("/qqnews/").stream()
				.filter(r -> r.body.contains("\"entries\"")).findFirst().get().body);
		assertEquals(2, monitor.getJSONArray("entries").length());
		assertEquals("301", monitor.getJSONArray("entries").getJSONObject(1).getString("code"));
	}
}
