/*
 * Runs the splash flow end to end under Robolectric. Each test restarts the SDK for a channel id
 * and may first write a splash order for today into SplashAdCache, with its materials prefetched.
 * It then asks SplashManager for a splash on a fresh activity. Checks cover what the HostListener
 * heard, in order ("none", "view", "end true", "end false", "jump"), the views that were shown,
 * and the requests the server got. The order is always cache first, then request, so the request
 * finds the saved order.
 */
package com.tencent.tads.splash;

import static adserver.StandInAdServer.materialUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tencent.ads.mraid.MraidAdView;
import com.tencent.ads.view.AdWebView;
import com.tencent.tads.HostListener;
import com.tencent.tads.SdkHarness;
import com.tencent.tads.cache.SplashAdCache;
import com.tencent.tads.data.TadCacheSplash;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.fodder.H5ResourceCache;
import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.fodder.VideoFodderCache;
import com.tencent.tads.main.ITadView;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.utility.TadUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SplashManagerTest {
	private HostListener listener;
	private Activity host;

	/**
	 * Builds a new activity and listener each time, so tvSplash calling this again with "112"
	 * swaps host and listener midway through a test.
	 */
	private void start(String chid) throws Exception {
		SdkHarness.restart();
		SdkHarness.start(chid);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		listener = new HostListener(host, 0);
	}

	@Before
	public void setUp() throws Exception {
		start("100");
	}

	/** Precaches the order for today as the ad service would, its materials fetched. */
	private static TadOrder cache(int subType, String oid) throws Exception {
		TadOrder order = new TadOrder();
		order.oid = oid;
		order.subType = subType;
		// aSplashEndsByItselfAfterItsTime idles the main looper for 5000 ms against this value and
		// expects the splash to have ended.
		order.timelife = 5;
		order.title = "Morning splash";
		order.abstractStr = "";
		order.icon = "跳过";
		order.url = "http://landing.adhost.example/" + oid;
		order.resourceUrl0 = materialUrl("splash.png");
		ArrayList<TadOrder> orders = new ArrayList<TadOrder>(Collections.singletonList(order));
		// Images are prefetched for every subtype; only subType 1 also fetches a video and only
		// subType 2 an H5 zip, so any other subtype is a plain image order.
		ImageResourceCache.getInstance().prefetchImages(orders);
		if (subType == 1) {
			order.playVid = "v5002";
			order.videoTimeLife = 5;
			VideoFodderCache.getInstance().prefetch(orders);
		} else if (subType == 2) {
			order.resourceUrl1 = materialUrl("splash-h5.zip");
			order.h5TimeLife = 5;
			H5ResourceCache.getInstance().prefetch(orders);
		}
		// Settling before the cache is written lets the fetches finish; the missing-image test
		// relies on the file being on disk by now so it can delete it.
		SdkHarness.settle();
		TadCacheSplash splash = new TadCacheSplash();
		HashMap<String, TadItem> items = new HashMap<String, TadItem>();
		// The day's entry is keyed by TadUtil.getCurrentDate() and names this oid with seq "1" and
		// server data "sd" + oid, the same shape the server's lview answer gives the first order
		// of a rotation.
		items.put(TadUtil.getCurrentDate(), new TadItem(oid, "1", "sd" + oid));
		splash.setSplashAdMap(items);
		HashMap<String, TadOrder> held = new HashMap<String, TadOrder>();
		held.put(oid, order);
		splash.setOrderMap(held);
		SplashAdCache.save(splash);
		// The order is returned so tvSplash can change fields on it and save it again.
		return order;
	}

	/**
	 * Polls up to 200 times at 20 ms (about 4 s), idling the main looper each time so posted
	 * callbacks run, and stops as soon as the listener hears anything.
	 */
	private void request() throws Exception {
		SplashManager.requestSplashAd(listener, host);
		for (int i = 0; i < 200 && listener.heard.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		SdkHarness.settle();
	}

	/**
	 * Depth-first and pre-order: the root itself counts, the first match wins, and null means no
	 * view of that type in the tree.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static SplashAdView shown(ITadView view) {
		return (SplashAdView) view.getView();
	}

	@Test
	public void withNoCachedOrderTheHostHearsNoneWithinTheWait() throws Exception {
		long begin = System.currentTimeMillis();
		request();

		assertEquals(Collections.singletonList("none"), listener.heard);
		assertTrue(System.currentTimeMillis() - begin < 2500);
		// Reads the first slot of the first /app request body the SDK sent.
		JSONObject slot = new JSONObject(SdkHarness.SERVER.received("/app").get(0).body).getJSONArray("slot")
				.getJSONObject(0);
		// The rotation that the ad service precached at start for today (round 1).
		assertEquals("5002,5003,5001", slot.getString("rot"));
	}

	@Test
	public void aCachedImageOrderIsShownAndSkippedAndItsEventsReported() throws Exception {
		cache(0, "5001");
		request();

		assertEquals("view", listener.heard.get(0));
		SplashAdView view = shown(listener.received);
		assertTrue(((BitmapDrawable) find(view, ImageView.class).getDrawable()).getBitmap() != null);
		TextView skip = (TextView) view.skipView;
		assertEquals(View.VISIBLE, skip.getVisibility());
		// The exposure ping for the shown order reaches the ping host with its oid.
		assertEquals("5001", SdkHarness.SERVER.received("p.l.adhost.example/p?").get(0).param("oid"));

		skip.performClick();
		assertEquals("end true", listener.heard.get(1));
		// Reports are queued, so they are flushed and settled before the codes are read; 954 must
		// be among them and 956 must not.
		ReportSender.sendFlush();
		SdkHarness.settle();
		List<String> codes = SdkHarness.reportedCodes();
		assertTrue(codes.contains("954"));
		assertFalse(codes.contains("956"));
	}

	@Test
	public void aSplashEndsByItselfAfterItsTime() throws Exception {
		cache(0, "5001");
		request();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

		assertEquals("end true", listener.heard.get(1));
	}

	@Test
	public void aClickOpensTheLandingPageOfTheOrder() throws Exception {
		cache(0, "5001");
		request();
		// A click on the bottom bar makes the listener hear "jump", starts AdLandingPageActivity
		// with the oid in its extra, and sends an /lclick? ping.
		shown(listener.received).viewHolder.getBottomBar().performClick();
		SdkHarness.settle();

		assertEquals("jump", listener.heard.get(1));
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AdLandingPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("5001", page.getStringExtra("AD_LANDING_PAGE_OERDER"));
		assertEquals("5001", SdkHarness.SERVER.received("/lclick?").get(0).param("oid"));
	}

	@Test
	public void anOrderWhoseImageIsMissingOrAnAnswerThatFailsGivesNone() throws Exception {
		cache(0, "5001");
		new java.io.File(ImageResourceCache.getInstance().getImagePath(materialUrl("splash.png"))).delete();
		request();
		assertEquals("none", listener.heard.get(0));

		listener.heard.clear();
		cache(0, "5001");
		// The refused request is answered with the server's refusingStatus. The answer "none" is
		// expected no sooner than 1000 ms.
		SdkHarness.SERVER.refusing = "/app";
		long begin = System.currentTimeMillis();
		request();
		assertEquals("none", listener.heard.get(0));
		assertTrue(System.currentTimeMillis() - begin >= 1000);

		listener.heard.clear();
		// Constructing the view with a null order reports "end false" straight away, with no
		// request made.
		new SplashAdView(host, null, listener);
		assertEquals(Collections.singletonList("end false"), listener.heard);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void aVideoOrderPlaysItsCachedVideoAndEndsWithIt() throws Exception {
		cache(1, "5001");
		request();

		VideoView video = find(shown(listener.received), VideoView.class);
		assertTrue(shadowOf(video).getVideoPath().endsWith(".mp4"));
		MediaPlayer player = new MediaPlayer();
		// Robolectric plays no video, so the test fires the VideoView's prepared and completion
		// listeners itself; skip shows after prepare, and completion ends the splash.
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		assertEquals(View.VISIBLE, shown(listener.received).skipView.getVisibility());
		shadowOf(video).getOnCompletionListener().onCompletion(player);
		assertEquals("end true", listener.heard.get(1));
	}

	@Test
	public void anH5OrderShowsItsUnpackedPage() throws Exception {
		cache(2, "5001");
		request();

		MraidAdView page = find(shown(listener.received), MraidAdView.class);
		AdWebView web = find(page, AdWebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url.startsWith("file://") && url.endsWith("index.html"));
		assertTrue(new java.io.File(url.substring("file://".length())).exists());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, shown(listener.received).skipView.getVisibility());
	}

	/** A TV splash whose order opens the vid v1 by a scheme. */
	private SplashAdView tvSplash() throws Exception {
		// Restarts the SDK on channel 112 before caching, then sets openSchemeType 1 and videoVid
		// "v1" on the order.
		start("112");
		TadOrder order = cache(0, "5001");
		order.openSchemeType = 1;
		order.videoVid = "v1";
		// The changed order is put back into the loaded cache and saved, so the request reads the
		// scheme fields.
		TadCacheSplash splash = SplashAdCache.load();
		splash.getOrderMap().put("5001", order);
		SplashAdCache.save(splash);
		request();
		return shown(listener.received);
	}

	@Test
	public void onTvTheOkKeyOpensTheOrdersScheme() throws Exception {
		SplashAdView view = tvSplash();
		assertEquals(View.VISIBLE, view.viewHolder.getCountdownView().getVisibility());

		// On the TV channel DPAD_CENTER is consumed and reported as "jump", and the started
		// activity's data is the order's videoVid.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
		assertEquals("jump", listener.heard.get(1));
		assertEquals("v1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void onTvTheBackKeySkips() throws Exception {
		SplashAdView view = tvSplash();

		// BACK is consumed too and ends the splash as a skip ("end true").
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("end true", listener.heard.get(1));
	}
}
