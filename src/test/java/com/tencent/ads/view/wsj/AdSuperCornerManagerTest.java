/*
 * Loads a corner ad into a PreloadAdView of a 1600 by 900 activity, then moves the host's play
 * position and checks when a SuperCornerView child exists and where it sits. The AdListener writes
 * into heard, which the tests poll to know the ad has arrived. playAt sleeps 600 ms and idles the
 * main looper after each move so the corner timer can act. After destroy, the monitor report sent
 * to /qqnews/ is checked for the ad's oid or its error code.
 */
package com.tencent.ads.view.wsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.ads.service.AdResponse;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;
import com.tencent.ads.view.preload.PreloadAdView;
import com.tencent.tads.SdkHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSuperCornerManagerTest {
	private final List<String> heard = new ArrayList<String>();
	private AdView view;

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PreloadAdView(host);
		host.setContentView(view, new ViewGroup.LayoutParams(1600, 900));
		view.setAdListener(new AdView.AdListener() {
			@Override
			public void onReceiveAd(AdResponse response, int adType) {
				heard.add("ad " + adType);
			}

			@Override
			public void onFailed(ErrorCode error) {
				heard.add("failed " + error.getCode());
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's video moves to the position; the corner ads' timer follows it. */
	private void playAt(long ms) throws Exception {
		view.setPlayedPosition(ms);
		// The sleep gives the timer a real 600 ms to notice the position, and idling runs the view
		// changes it posted.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SuperCornerView corner() {
		// Returns the first SuperCornerView among the view's direct children, or null.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof SuperCornerView) {
				return (SuperCornerView) view.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void aCornerAdShowsAtItsAnchorDuringItsWindowAndIsPingedOnce() throws Exception {
		view.loadAd(new AdRequest("v9", "c9", 9));
		for (int i = 0; i < 200 && heard.isEmpty(); i++) {
			Thread.sleep(20);
			SdkHarness.settle();
		}
		assertEquals("[ad 9]", heard.toString());

		// At 5 s and 6 s the corner is not shown yet.
		playAt(5000);
		playAt(6000);
		assertNull(corner());
		playAt(11000);
		SuperCornerView corner = corner();
		assertNotNull(corner);
		// At 11 s it shows 320 wide with a 1120 left margin, so its right edge is 160 px from the
		// right of the 1600-wide view.
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) corner.getLayoutParams();
		assertEquals(320, place.width);
		assertEquals(1120, place.leftMargin);
		// By 16 s the window has passed and the corner is removed.
		playAt(12000);
		playAt(16000);
		assertNull(corner());

		SdkHarness.settle();
		// One /wsj? ping with t=0 and aid A9, and one request for oid 901's corner, although the
		// corner stayed through several position updates.
		adserver.StandInAdServer.Request ping = SdkHarness.SERVER.received("/wsj?").get(0);
		assertEquals("0", ping.param("t"));
		assertEquals("A9", ping.param("aid"));
		assertEquals(1, SdkHarness.SERVER.received("/wsj?").size());
		assertEquals(1, SdkHarness.SERVER.received("corner?oid=901").size());

		view.destroy();
		SdkHarness.settle();
		// destroy sends the monitor report naming oid 901.
		assertTrue(SdkHarness.SERVER.received("/qqnews/").stream().anyMatch(r -> r.body.contains("\"oid\":\"901\"")));
	}

	@Test
	public void aCornerAdWhoseMaterialCannotBeHadIsNeverShownAndReportedAs220() throws Exception {
		// The material request is refused, so the ad arrives but its image cannot be fetched.
		SdkHarness.SERVER.refusing = "/material/banner.png";
		view.loadAd(new AdRequest("v10", "c10", 9));
		for (int i = 0; i < 200 && heard.isEmpty(); i++) {
			Thread.sleep(20);
			SdkHarness.settle();
		}
		playAt(5000);
		playAt(11000);

		// No corner appears even at 11 s, and after destroy the report carries code 220.
		assertNull(corner());
		view.destroy();
		SdkHarness.settle();
		assertTrue(SdkHarness.SERVER.received("/qqnews/").stream().anyMatch(r -> r.body.contains("\"code\":\"220\"")));
	}
}
