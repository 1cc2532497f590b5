/*
 * Covers TadEventManager's service and channel paths against the test server: startService
 * refreshes the config and asks for the splash precache, preloadExit fills the exit wrapper, and
 * refreshChannel fills a ChannelAdLoader and makes it the current one. Requests are found by path
 * and JSON body, with lviewBody picking the /app request whose first slot has a given loid.
 */
package com.tencent.tads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adserver.StandInAdServer;

import com.tencent.tads.SdkHarness;
import com.tencent.tads.cache.SplashAdCache;
import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.data.TadCacheSplash;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.ITadWrapper;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TadEventManagerTest {

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	/**
	 * Returns the first /app body whose first slot's loid equals the given string, or null when
	 * none matches.
	 */
	private static JSONObject lviewBody(String slotLoid) throws Exception {
		for (StandInAdServer.Request request : SdkHarness.SERVER.received("/app")) {
			JSONObject body = new JSONObject(request.body);
			if (body.getJSONArray("slot").getJSONObject(0).getString("loid").equals(slotLoid)) {
				return body;
			}
		}
		return null;
	}

	@Test
	public void startingTheServiceRefreshesTheConfigAndPrecachesTheSplash() throws Exception {
		TadEventManager.startService(true);
		SdkHarness.settle();

		assertEquals("20261201", AdConfig.getInstance().getVersion());
		JSONObject precache = lviewBody("0");
		// The precache is the request with loid 0; the test expects adtype 2, play round 1 and
		// chid 100 in it.
		assertEquals(2, precache.getInt("adtype"));
		assertEquals("1", precache.getJSONArray("slot").getJSONObject(0).getString("playround"));
		assertEquals("100", precache.getString("chid"));
		// The server rotates today's splash orders from the asked round on.
		TadCacheSplash cached = SplashAdCache.load();
		// getCachedOrder is keyed by date, so the splash saved by the precache is read back for
		// today.
		assertEquals(Arrays.asList("5002", "5003", "5001"), cached.getCachedOrder(TadUtil.getCurrentDate()));
		// The answer's orders carry no oid under a key the parser reads, so none is held.
		assertTrue(cached.getOrderMap().isEmpty());
		assertNull(TadEventManager.findCachedOrder("5001"));
		// A second /app request, with loid 19, is also sent while the service starts.
		assertTrue(lviewBody("19") != null);
	}

	@Test
	public void theExitAdIsPreloadedAndHandedOut() throws Exception {
		TadEventManager.preloadExit(0L);
		SdkHarness.settle();

		// The exit order 2301 comes back as an empty item, so isEmpty is true while getId still
		// gives its id.
		ITadWrapper exit = TadEventManager.getExitWrapper();
		assertEquals("2301", exit.getId());
		assertTrue(exit.isEmpty());
	}

	@Test
	public void aChannelLoaderIsFilledWithItsFeed() throws Exception {
		ChannelAdLoader loader = new ChannelAdLoader("news");
		// Both refreshChannel overloads run on one loader before a single settle.
		TadEventManager.refreshChannel(loader);
		TadEventManager.refreshChannel(loader, null);
		SdkHarness.settle();

		assertEquals(2, loader.getStreamEmptyAds().size());
		// Asking for the stream ad at 2 gives the empty item 1002 and marks it exposed, as
		// isExposured shows.
		ITadOrder stream = loader.getStreamAd(2, "7");
		assertEquals("1002", stream.getId());
		assertTrue(((TadEmptyItem) stream).isExposured);
		assertEquals("4001", loader.getFocusAd(1, 0, "8").getId());
		assertEquals("1001", loader.getChannelAdById("1001").getId());
		assertEquals("1001", TadEventManager.findOrderById("1001").getId());
		assertEquals(loader, TadEventManager.getCurrentLoader());

		loader.doChannelPv();
		SdkHarness.settle();
		// Only requests whose t parameter is 1 are counted; the exposure pings in ReportSenderTest
		// carry t=0.
		assertEquals(3, SdkHarness.SERVER.received("/p?").stream().filter(r -> "1".equals(r.param("t"))).count());
		assertEquals("sd1002", SdkHarness.SERVER.received("oid=1002&").get(0).param("server_data"));
	}

	@Test
	public void aFreshFeedIsNotAskedForAgainUntilItsFocusIsShown() throws Exception {
		// A channel of its own, with start's requests already cleared, so the /app count below is
		// this test's alone.
		ChannelAdLoader loader = new ChannelAdLoader("sports");
		TadEventManager.refreshChannel(loader, null);
		SdkHarness.settle();
		TadEventManager.refreshChannel(loader);
		TadEventManager.refreshChannel(loader, null);
		SdkHarness.settle();
		assertEquals(1, SdkHarness.SERVER.received("/app").size());
		assertEquals(1, loader.getFocusEmptyAds().size());

		// Without handleLoid for loid 4 and this channel, the next refreshChannel would not ask
		// again and the count would stay at 1.
		TadEventManager.handleLoid(4, "sports");
		TadEventManager.refreshChannel(loader, null);
		SdkHarness.settle();
		assertEquals(2, SdkHarness.SERVER.received("/app").size());
		assertFalse(loader.getStreamEmptyAds().isEmpty());
	}
}
