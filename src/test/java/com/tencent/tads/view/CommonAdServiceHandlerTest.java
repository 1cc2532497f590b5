/*
 * Checks how share, dialog and URI calls pass between the SDK and a host AdServiceHandler. host()
 * builds a dynamic proxy that records every call as a list of its name and then its arguments, and
 * the tests find calls by name afterwards. The proxy answers customTitleBar with a new
 * CommonLPTitleBar and every other call with null. The last test uses the handler AppAdConfig
 * holds when none is set.
 */
package com.tencent.tads.view;

import static adserver.StandInAdServer.materialUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.ads.data.AdShareInfo;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.CacheUtils;
import com.tencent.tads.SdkHarness;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.ICommonLPTitleBar.VIEW_TAG;
import com.tencent.tads.splash.AdLandingPageActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonAdServiceHandlerTest {
	/** What the host's handler was asked, a call a line: its name and arguments. */
	private final List<List<Object>> hostCalls = new ArrayList<List<Object>>();

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	private AdServiceHandler host() {
		return (AdServiceHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AdServiceHandler.class }, (proxy, method, args) -> {
					List<Object> call = new ArrayList<Object>();
					call.add(method.getName());
					// A proxy gets null args for a method with no parameters, so that case adds
					// nothing after the name.
					call.addAll(args == null ? Arrays.asList() : Arrays.asList(args));
					hostCalls.add(call);
					return method.getName().equals("customTitleBar") ? new CommonLPTitleBar() : null;
				});
	}

	private List<Object> hostCall(String name) {
		// Returns the first recorded call with that name, or null if it was never made.
		return hostCalls.stream().filter(c -> c.get(0).equals(name)).findFirst().orElse(null);
	}

	@Test
	public void thePagesShareButtonOpensTheHostsPanelWithTheImageFetchedAhead() throws Exception {
		// The proxy is registered before the activity is built, so the landing page's share goes
		// to it.
		AppAdConfig.getInstance().setAdServiceHandler(host());
		TadOrder order = new TadOrder();
		order.url = "http://landing.adhost.example/share";
		String image = materialUrl("standby.png");
		order.shareInfo = new AdShareInfo(image, "Share me", "about", order.url);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdLandingPageActivity.class)
				.putExtra("AD_LANDING_PAGE_URL", order.url).putExtra("AD_LANDING_PAGE_ORDER_ORIGIN", order);
		Activity activity = Robolectric.buildActivity(AdLandingPageActivity.class, intent).setup().get();
		SdkHarness.settle();
		// The share button is found by its VIEW_TAG.SHARE tag in the decor view.
		activity.getWindow().getDecorView().findViewWithTag(VIEW_TAG.SHARE).performClick();
		SdkHarness.settle();

		assertNull(hostCall("showProgressBar"));
		// With the image fetched ahead there is no progress bar. subList(2, 7) skips the name and
		// the first argument, leaving the next five: title, description, url, cached image path,
		// true.
		assertEquals(Arrays.asList("Share me", "about", order.url, CacheUtils.getCachePath(image), true),
				hostCall("showSharePanel").subList(2, 7));
	}

	@Test
	public void aShareWhoseImageIsNotFetchedWaitsBehindTheHostsProgress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String image = materialUrl("banner.png");
		// The banner image was never fetched, so showProgressBar is the very first call, made
		// before anything settles.
		new CommonAdServiceHandler(host()).shareToWXTimeLine(activity, "t", "d", "http://x.example/", image, null);
		assertEquals("showProgressBar", hostCalls.get(0).get(0));
		SdkHarness.settle();

		assertNotNull(hostCall("hideProgressBar"));
		// Index 5 is the fifth argument, which must be the cached file path of the image and not
		// its url.
		assertEquals(CacheUtils.getCachePath(image), hostCall("shareToWXTimeLine").get(5));
	}

	@Test
	public void theSdksOwnHandlerOpensUrisAndDialogsWithTheSystem() {
		AdServiceHandler handler = AppAdConfig.getInstance().getAdServiceHandler();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The default handler starts an activity with the market URI as its data and returns true.
		assertTrue(handler.handleIntentUri(activity, "market://details?id=com.example.app"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.example.app"), started.getData());

		// showCustomDialog shows a system AlertDialog carrying the message.
		handler.showCustomDialog(activity, "Title", "Message", null, "Later", null, null);
		assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
