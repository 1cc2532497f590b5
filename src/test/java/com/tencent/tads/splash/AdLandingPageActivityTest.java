/*
 * Opens AdLandingPageActivity the way a click does, through LandingPageLauncher, and checks its
 * web view, title bar, share and refresh buttons, back and close handling, the JS bridge's
 * getLoginStatus answer, and the error view for a url that is no web page. Views are found by type
 * with find and by VIEW_TAG with tagged, and the title text is read from the bar holding the close
 * button.
 */
package com.tencent.tads.splash;

import static adserver.StandInAdServer.materialUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.TextView;

import com.tencent.ads.data.AdShareInfo;
import com.tencent.ads.view.AdPage;
import com.tencent.ads.view.AdWebView;
import com.tencent.tads.SdkHarness;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.ICommonLPTitleBar.VIEW_TAG;
import com.tencent.tads.utilimpl.LandingPageLauncher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdLandingPageActivityTest {

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	/** Clicks the order as a host does, and opens the activity that the click started. */
	private static Activity open(TadOrder order) {
		LandingPageLauncher.startLandingPage(RuntimeEnvironment.getApplication(), order);
		// The launcher only starts an intent; Robolectric records it, and the activity is then
		// built from that intent and taken through setup, which creates, starts and resumes it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AdLandingPageActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AdLandingPageActivity.class, started).setup().get();
	}

	private static TadOrder order(String url) {
		TadOrder order = new TadOrder();
		order.oid = "7001";
		order.url = url;
		return order;
	}

	/**
	 * Depth-first search that returns the first view of the type, the root included, or null when
	 * the tree has none.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View tagged(View root, Object tag) {
		return root.findViewWithTag(tag);
	}

	@Test
	public void aClickOpensTheOrdersPageWithItsTitleBarAndReportsIt() throws Exception {
		TadOrder order = order("http://landing.adhost.example/7001");
		// With shareInfo set, the share button shows and its image url is fetched from the server
		// once.
		order.shareInfo = new AdShareInfo(materialUrl("banner.png"), "Share me", "about", order.url);
		Activity activity = open(order);
		View root = activity.getWindow().getDecorView();
		ShadowWebView web = shadowOf(find(root, AdWebView.class));
		// settle lets the click report and the share image fetch reach the server before they are
		// counted.
		SdkHarness.settle();

		assertEquals(order.url, web.getLastLoadedUrl());
		// The chrome client is called by hand because the shadow web view loads nothing; the title
		// it receives must end up in the bar.
		web.getWebChromeClient().onReceivedTitle(find(root, AdWebView.class), "Page 7001");
		assertEquals("Page 7001", titleOf(root));
		assertEquals(View.VISIBLE, tagged(root, VIEW_TAG.SHARE).getVisibility());
		assertEquals("7001", SdkHarness.SERVER.received("/lclick?").get(0).param("oid"));
		assertEquals(1, SdkHarness.SERVER.received("/material/banner.png").size());

		tagged(root, VIEW_TAG.REFRESH).performClick();
		// Idling the main looper runs what the refresh click posted before reload is counted.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(1, web.getReloadInvocations());

		activity.onBackPressed();
		assertTrue(web.wasDestroyCalled());
		// Back destroys the web view and removes the AdPage from the tree, then finishes the
		// activity.
		assertNull(find(root, AdPage.class));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyAnOrderWithSafeInterfaceTrustsItsPageWithTheLogin() throws Exception {
		TadOrder trusted = order("http://landing.adhost.example/7003");
		trusted.safeInterface = true;
		// Only the order with safeInterface set gets code 200; the same url without it gets 500.
		assertEquals(200, loginStatusCode(trusted));
		assertEquals(500, loginStatusCode(order("http://landing.adhost.example/7003")));
	}

	/** The answer's code when the order's page calls the bridge's safe getLoginStatus. */
	private static int loginStatusCode(TadOrder order) throws Exception {
		View root = open(order).getWindow().getDecorView();
		AdWebView webView = find(root, AdWebView.class);
		// JsPromptResult needs a receiver; this one ignores completion because only the stored
		// string result is read.
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult ignored) {
			}
		});
		// The prompt text is the bridge's call format: the method name, argument types and
		// arguments, here one callback name.
		String call = "{\"method\":\"getLoginStatus\",\"types\":[\"string\"],\"args\":[\"onLogin\"]}";
		// onJsPrompt returns true when the bridge takes the prompt, and the answer is the JSON
		// string set on result.
		assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, order.url, call, "", result));
		return new JSONObject(result.getStringResult()).getInt("code");
	}

	@Test
	public void theCloseButtonClosesThePage() {
		Activity activity = open(order("http://landing.adhost.example/7002"));
		View root = activity.getWindow().getDecorView();
		// This order has no shareInfo, so the share button is GONE.
		assertEquals(View.GONE, tagged(root, VIEW_TAG.SHARE).getVisibility());

		tagged(root, VIEW_TAG.CLOSE).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aUrlThatIsNoWebPageShowsTheInterceptErrorInstead() {
		// For a market url no web view is made, and the error view shows instead while the
		// activity stays open.
		Activity activity = open(order("market://details?id=com.example.app"));
		View root = activity.getWindow().getDecorView();

		assertNull(find(root, AdWebView.class));
		View error = tagged(root, VIEW_TAG.ERROR_REFRESH);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertNotNull(((ViewGroup) error).getChildAt(0).getBackground());
		// With no page to give a title, the bar shows the page's fixed fallback text.
		assertEquals("推广页面", titleOf(root));
		assertFalse(activity.isFinishing());
	}

	private static String titleOf(View root) {
		// The title TextView is the third child of the close button's parent, so a change to the
		// bar's layout breaks this lookup.
		ViewGroup bar = (ViewGroup) tagged(root, VIEW_TAG.CLOSE).getParent();
		return ((TextView) bar.getChildAt(2)).getText().toString();
	}
}
