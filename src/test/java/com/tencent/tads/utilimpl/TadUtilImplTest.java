/*
 * Drives the IAdUtil that AdManager.getAdUtil() returns after the SDK is started on channel 100.
 * Tests cover stopping and restarting the service, a slot request refused before start, pings and
 * report codes, impressions judged by how much of a view is on screen, the cookie-ping intent and
 * the landing page's animations. Callbacks go into answers by name, and server requests are read
 * back by URL text.
 */
package com.tencent.tads.utilimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.tads.SdkHarness;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.extern.ExternalAdLoader;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.IChannelAdLoader;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.splash.AdLandingPageActivity;

import java.time.Duration;
import java.util.List;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's calls through AdManager.getAdUtil(), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TadUtilImplTest {
	/**
	 * Filled only through heard(name): each callback stores its loader under that name, so an
	 * empty map means no callback came.
	 */
	private final Map<String, ExternalAdLoader> answers = new HashMap<String, ExternalAdLoader>();
	private IAdUtil util;

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
		util = AdManager.getAdUtil();
	}

	private IAdUtil.OnAdRefreshListener heard(String name) {
		return loader -> answers.put(name, loader);
	}

	/**
	 * Counts /app requests whose body holds the literal text "adtype":N, so it matches only JSON
	 * written without a space after the colon.
	 */
	private static long lviews(int adtype) {
		return SdkHarness.SERVER.received("/app").stream().filter(r -> r.body.contains("\"adtype\":" + adtype)).count();
	}

	@Test
	public void theAdServiceStopsAndStartsAgain() throws Exception {
		util.stopADService();
		util.startTadManager();
		SdkHarness.settle();

		// After stop and start, exactly one /app request with adtype 2 is expected in the whole
		// run.
		assertEquals(1, lviews(2));
	}

	@Test
	public void beforeStartASlotRequestIsRefused() throws Exception {
		// Restarted but never started: the banner request must neither call back nor reach /app.
		SdkHarness.restart();
		util.requestBannerAd("news", heard("banner"));
		SdkHarness.settle();

		assertTrue(answers.isEmpty());
		assertTrue(SdkHarness.SERVER.received("/app").isEmpty());
	}

	@Test
	public void theHostsPingsAndReportsReachTheServerAndAnUnknownOidSendsNothing() throws Exception {
		// The channel loader is fetched first, then order 9100 is added by hand, so the 9100 pings
		// and reports have an order to go with.
		IChannelAdLoader loader = AdManager.getChannelAdLoader("news");
		util.getChannelAd(loader);
		SdkHarness.settle();
		TadOrder order = new TadOrder();
		order.oid = "9100";
		order.loid = 4;
		order.channel = "news";
		((com.tencent.tads.data.ChannelAdLoader) loader).addOrder(order);

		util.doExposurePing("1001");
		util.doClickPing("9100");
		util.doMindPing("9100", "mind");
		util.addReportItem("9100", 957);
		// Report items may be keyed by a number as well as by an oid string.
		util.addReportItem(0, 908);
		// An oid with no order sends nothing, so /lclick? is seen exactly once, for 9100.
		util.doClickPing("unknown");
		ReportSender.sendFlush();
		SdkHarness.settle();

		assertEquals("1001", SdkHarness.SERVER.received("/p?").get(0).param("oid"));
		assertEquals(1, SdkHarness.SERVER.received("/lclick?").size());
		assertEquals("mind", SdkHarness.SERVER.received("/?t=s").get(0).param("type"));
		List<String> codes = SdkHarness.reportedCodes();
		// 999 is expected among the codes though this test never adds it; the codes are printed if
		// the check fails.
		assertTrue(codes.toString(), codes.containsAll(Arrays.asList("999", "957", "908")));
	}

	@Test
	public void anItemOnScreenLongEnoughIsReportedOnceAndOneTooLittleShownIsNot() throws Exception {
		IChannelAdLoader loader = AdManager.getChannelAdLoader("news");
		util.getChannelAd(loader);
		SdkHarness.settle();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout page = new FrameLayout(host);
		View shown = new View(host);
		// shown sits fully inside the page at 200x100. hidden is 200x1000 inside a 200x100 clip at
		// top 300, so at most 100 of its 1000 rows (10%) can show.
		FrameLayout.LayoutParams shownAt = new FrameLayout.LayoutParams(200, 100);
		shownAt.topMargin = 20;
		page.addView(shown, shownAt);
		FrameLayout clip = new FrameLayout(host);
		FrameLayout.LayoutParams clipAt = new FrameLayout.LayoutParams(200, 100);
		clipAt.topMargin = 300;
		page.addView(clip, clipAt);
		View hidden = new View(host);
		clip.addView(hidden, new FrameLayout.LayoutParams(200, 1000));
		host.setContentView(page);
		shadowOf(Looper.getMainLooper()).idle();

		// The same view is registered twice with the same stream ad, yet only one t=0 ping for oid
		// 1001 may arrive.
		util.addImpressionItem(shown, null, loader.getStreamAd(1, ""), 2);
		util.addImpressionItem(shown, null, loader.getStreamAd(1, ""), 2);
		// The focus ad is registered with the clip as its container; since too little of it shows,
		// no request names oid 4001.
		util.addImpressionItem(hidden, clip, loader.getFocusAd(1, 0, ""), 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		SdkHarness.settle();

		assertEquals(1, SdkHarness.SERVER.received("oid=1001&").stream().filter(r -> "0".equals(r.param("t"))).count());
		assertTrue(SdkHarness.SERVER.received("oid=4001&").isEmpty());
	}

	/** A host may send it before (or without) start: in a new run, start never called. */
	@Test
	public void aCookiePingIntentPingsThenStartsTheHostsPageButNotFromHistory() throws Exception {
		// Restarted and never started, with a fresh util taken after the restart.
		SdkHarness.restart();
		util = AdManager.getAdUtil();
		Uri data = Uri.parse("hostapp://open?ckurl=" + Uri.encode("http://ck.adhost.example/ck?sw=1") + "&vid=v1");
		Intent fromHistory = new Intent(Intent.ACTION_VIEW, data).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		// An intent launched from history is refused and starts nothing.
		assertFalse(util.cookiePing(RuntimeEnvironment.getApplication(), fromHistory));

		Intent intent = new Intent(Intent.ACTION_VIEW, data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		assertTrue(util.cookiePing(RuntimeEnvironment.getApplication(), intent));
		Intent started = null;
		// The host page is started off the calling thread, so this waits up to 100 times 20 ms for
		// it.
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(20);
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}

		assertEquals(1, SdkHarness.SERVER.received("/ck?sw=1&data=").size());
		assertEquals("v1", started.getData().getQueryParameter("video_id"));
		// The ck url gets one ping with its data appended, the started page gets the vid as
		// video_id, and the intent's data is cleared to null.
		assertNull(intent.getData());
	}

	@Test
	public void aClickOpensTheLandingPageWithTheHostsAnimations() throws Exception {
		TadOrder order = new TadOrder();
		order.oid = "7001";
		order.url = "http://landing.adhost.example/7001";
		util.setSplashLPAnimIDs(1, 2, 3, 4);
		util.startADActivity(RuntimeEnvironment.getApplication(), order);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(AdLandingPageActivity.class, started).setup().get();

		// Of the four animation ids passed in, the page's pending enter animation is expected to
		// be the third, 3.
		assertEquals(3, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
	}
}
