/*
 * Tests the standby ad on channel 112, with the listener built with 19. The first test has the
 * SDK's standby timer fire, checks that the /app request asks for loid 19, and expects "none" for
 * the orders served. The second hands the SDK a loader holding one order whose image was
 * prefetched. It then checks the shown view, the exposure ping, the key handling and what happens
 * after the host removes the view.
 */
package com.tencent.tads.standby;

import static adserver.StandInAdServer.materialUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.tencent.tads.HostListener;
import com.tencent.tads.SdkHarness;
import com.tencent.tads.data.StandbyAdLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.splash.AdLandingPageActivity;
import com.tencent.tads.splash.SplashManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandbyViewTest {
	private HostListener listener;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("112");
		host = Robolectric.buildActivity(Activity.class).setup().get();
		listener = new HostListener(host, 19);
	}

	/**
	 * Unlike the splash test there is no polling here; a single settle is enough before reading
	 * listener.heard.
	 */
	private void request() throws Exception {
		SplashManager.requestStandbyAd(listener, host);
		SdkHarness.settle();
	}

	@Test
	public void theServedStandbyAdsHaveNoImageToShowSoNoneIsHanded() throws Exception {
		// A timer started at 0 and settled is what produces the /app request read below.
		TadEventManager.startStandbyTimer(0);
		SdkHarness.settle();
		request();

		assertEquals("19", new org.json.JSONObject(SdkHarness.SERVER.received("/app").get(0).body)
				.getJSONArray("slot").getJSONObject(0).getString("loid"));
		assertEquals(Collections.singletonList("none"), listener.heard);
	}

	@Test
	public void aHeldOrderIsShownAndTheOkKeyOpensItsPageThenTheHostsRemovalArmsTheNextRequest() throws Exception {
		TadOrder order = new TadOrder();
		order.oid = "1901";
		order.loid = 19;
		order.url = "http://landing.adhost.example/1901";
		order.resourceUrl0 = materialUrl("standby.png");
		ImageResourceCache.getInstance().prefetchImages(new ArrayList<TadOrder>(Collections.singletonList(order)));
		SdkHarness.settle();
		// The loader carries the hand-built order 1901 (loid 19), so the request can show it
		// without an /app answer.
		TadEventManager.handleLoader(new StandbyAdLoader(new ArrayList<ITadOrder>(Collections.singletonList(order))));
		request();

		assertEquals("view", listener.heard.get(0));
		StandbyView view = (StandbyView) listener.received.getView();
		assertTrue(view.currentDrawable != null);
		assertEquals("1901", SdkHarness.SERVER.received("p.l.adhost.example/p?").get(0).param("oid"));
		// BACK is not consumed by the standby view (false), while DPAD_CENTER is (true), opens the
		// landing page and is heard as "jump".
		assertFalse(view.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(view.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
		assertEquals("jump", listener.heard.get(1));
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AdLandingPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("1901", page.getStringExtra("AD_LANDING_PAGE_OERDER"));

		((ViewGroup) view.getParent()).removeView(view);
		// After the host removes the view and 6000 ms pass, the view's handler must be null and
		// /app must still have been asked only once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		SdkHarness.settle();
		assertNull(view.handler);
		assertEquals(1, SdkHarness.SERVER.received("/app").size());
	}
}
