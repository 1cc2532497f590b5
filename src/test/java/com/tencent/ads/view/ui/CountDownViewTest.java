/*
 * Builds a CountDownView inside a video ad frame of a 1920 by 1080 host activity and reads back
 * the texts it lays out. In each test the view is attached and the main looper idled first, then
 * the TrueView and VIP flags and any remaining time are set before createUI builds the bar whose
 * children the asserts index. updateCountDown afterwards only rewrites the seconds text.
 */
package com.tencent.ads.view.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.tads.SdkHarness;
import com.tencent.tads.service.AdConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountDownViewTest {
	private FrameLayout videoAd;

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout player = new FrameLayout(host);
		videoAd = new FrameLayout(host);
		player.addView(videoAd, new FrameLayout.LayoutParams(-1, -1));
		// The fixed 1920 by 1080 content size gives the ad frame, and the count-down inside it, a
		// full-screen parent.
		host.setContentView(player, new ViewGroup.LayoutParams(1920, 1080));
	}

	/**
	 * Adds the view wrapping its content and runs pending main-looper work before the test
	 * configures it.
	 */
	private CountDownView over(CountDownView countDown) {
		videoAd.addView(countDown, new FrameLayout.LayoutParams(-2, -2));
		shadowOf(Looper.getMainLooper()).idle();
		return countDown;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void aNonVipSeesTheVipHintWithItsArrowAndTheSecondsCountDown() {
		CountDownView countDown = over(new CountDownView(videoAd.getContext(), true));
		countDown.setTrueViewAndVip(false, false);
		countDown.createUI(true, false);
		countDown.resizeForFullScreen(true);
		countDown.updateCountDown(15);

		// The bar is the view's first child, with the hint at index 0 and the seconds at index 2.
		LinearLayout bar = (LinearLayout) countDown.getChildAt(0);
		CharSequence hint = ((TextView) bar.getChildAt(0)).getText();
		assertEquals("按右键开通VIP关闭广告", hint.toString());
		// The hint carries exactly one vertically centred image span besides its text.
		assertEquals(1, ((Spanned) hint).getSpans(0, hint.length(), VerticalCenterImageSpan.class).length);
		assertEquals("15 秒", text(bar.getChildAt(2)));
		// A later tick rewrites the same seconds view: 15 becomes "14 秒".
		countDown.updateCountDown(14);
		assertEquals("14 秒", text(bar.getChildAt(2)));
	}

	@Test
	public void aTrueViewAdTellsWhenItCanBeSkippedBesideTheAdToast() {
		CountDownView countDown = over(new CountDownView(videoAd.getContext(), true));
		countDown.setTrueViewAndVip(true, false);
		countDown.setRemainingTime(5);
		countDown.createUI(true, true);
		countDown.resizeForFullScreen(true);

		LinearLayout bar = (LinearLayout) countDown.getChildAt(0);
		// For a TrueView ad the bar's first text is the skip count-down, built from the 5 s set
		// before createUI.
		assertEquals(" 5 秒后可按右键关闭广告", text(bar.getChildAt(0)));
		// The second child holds the marquee toast with the config's ad toast text; a marquee
		// TextView must be focused to scroll.
		MarqueeTextView toast = (MarqueeTextView) ((LinearLayout) countDown.getChildAt(1)).getChildAt(0);
		assertEquals(AdConfig.getInstance().getAdToast(), text(toast));
		assertTrue(toast.isFocused());
	}
}
