/*
 * Opens an AdPage on a Robolectric activity and drives its WebView the way a page would. The
 * page's script request is intercepted to check that the bridge script is injected, and each mraid
 * call is sent as a JSON prompt() through the WebChromeClient. The bridge answers each call in the
 * prompt result with a JSON code, 200 or 500 here. Callbacks come later as javascript: URLs loaded
 * into the WebView, so the tests settle the harness and read the last loaded URL. Trusted and
 * untrusted pages, a custom host handler and a null handler are covered.
 */
package com.tencent.ads.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Vibrator;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.view.AdPage;
import com.tencent.ads.view.AdWebView;
import com.tencent.tads.SdkHarness;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener;
import com.tencent.tads.main.DefaultAdServiceHandler;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** A page's calls through the bridge, as the WebView makes them: its script request and its prompt() calls. */
@RunWith(RobolectricTestRunner.class)
public class AdJsBridgeTest {
	/**
	 * openPage fetches this page's HTML directly, besides loading it, to learn which script it
	 * requests.
	 */
	private static final String URL = "http://landing.adhost.example/bridge";
	/**
	 * Both are replaced by every openPage, so after a second openPage the calls go to the new
	 * page.
	 */
	private AdWebView webView;
	private ShadowWebView web;

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	/** A host's own page, trusted or not, with the handler given; the page's scripts are loaded. */
	private void openPage(boolean trusted, AdServiceHandler handler) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdPage page = new AdPage(activity, null, false, trusted, handler);
		page.attachToActivity();
		page.loadUrl(URL);
		// The AdWebView is one of the page's direct children; find returns null if there is none.
		webView = find(page);
		web = shadowOf(webView);
		String html;
		// Read with URL.openStream rather than through the WebView, only to find the script src.
		try (InputStream in = new URL(URL).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher script = Pattern.compile("<script src=\"(.*?)\"").matcher(html);
		assertTrue(script.find());
		// Asking the WebViewClient for that script as the WebView would returns the bridge's
		// script, recognised by its mraidstub.mraidLoaded() call.
		InputStream injected = web.getWebViewClient()
				.shouldInterceptRequest(webView, "http://landing.adhost.example/" + script.group(1)).getData();
		assertTrue(new String(injected.readAllBytes(), StandardCharsets.UTF_8).contains("mraidstub.mraidLoaded()"));
		// Plays the injected script's mraidLoaded call and then the page-finished event; the first
		// test finds the ready event loaded after these two steps.
		call("mraidLoaded");
		web.getWebViewClient().onPageFinished(webView, URL);
		settle();
	}

	private static AdWebView find(AdPage page) {
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof AdWebView) {
				return (AdWebView) page.getChildAt(i);
			}
		}
		return null;
	}

	/** The page's mraid.method(args) as the injected script sends it: prompt() of a JSON call. */
	private JSONObject call(String method, Object... args) throws Exception {
		// Builds matching types and args lists: a String is sent as "string" and JSON-quoted, a
		// JSONArray as "array", and anything else as "number" in its toString form;
		// call("vibrate", 120) sends {"method":"vibrate","types":["number"],"args":[120]}.
		StringBuilder types = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (Object arg : args) {
			types.append(types.length() == 0 ? "" : ",")
					.append(arg instanceof String ? "\"string\"" : arg instanceof JSONArray ? "\"array\"" : "\"number\"");
			values.append(values.length() == 0 ? "" : ",").append(arg instanceof String ? JSONObject.quote((String) arg) : arg);
		}
		// The receiver ignores completion; the bridge's answer is read from the result's string
		// afterwards.
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult ignored) {
			}
		});
		String json = "{\"method\":\"" + method + "\",\"types\":[" + types + "],\"args\":[" + values + "]}";
		// onJsPrompt must return true, which in the WebChromeClient contract means the prompt was
		// handled and no dialog is shown.
		assertTrue(web.getWebChromeClient().onJsPrompt(webView, URL, json, "", result));
		return new JSONObject(result.getStringResult());
	}

	private void settle() throws Exception {
		SdkHarness.settle();
	}

	@Test
	public void aPagesCallsRunAndAnswerItsCallbacks() throws Exception {
		openPage(false, AppAdConfig.getInstance().getAdServiceHandler());
		// Opening an untrusted page with the default handler ends with the ready event fired into
		// the page.
		assertEquals("javascript:window.mraidview.fireEvent('ready');", web.getLastLoadedUrl());

		// Answered directly in the prompt result with code 200, with no callback.
		assertEquals(200, call("getUserKey").getInt("code"));
		call("hasApp", "com.example.app", "onHasApp");
		settle();
		// hasApp answers through the named callback, and the app is not installed in this
		// environment.
		assertEquals("javascript:onHasApp(false)", web.getLastLoadedUrl());

		call("vibrate", 120);
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// A number vibrates once for that many ms; an array is a pattern, read back from the
		// shadow vibrator.
		assertEquals(120, shadowOf(vibrator).getMilliseconds());
		assertEquals(200, call("vibrate", new JSONArray("[100,200,300]")).getInt("code"));
		assertArrayEquals(new long[] { 100, 200, 300 }, shadowOf(vibrator).getPattern());

		call("shareToWXFriend", "title", "desc", URL, adserver.StandInAdServer.materialUrl("banner.png"), "onShare");
		settle();
		// With the default handler, sharing reports shareFailed to the page's callback as a JSON
		// string inside single quotes.
		assertEquals("javascript:onShare('{\"type\":\"wxFriend\",\"response\":\"shareFailed\"}')", web.getLastLoadedUrl());
	}

	@Test
	public void theMicrophoneRecordsOnlyWithItsPermission() throws Exception {
		openPage(false, AppAdConfig.getInstance().getAdServiceHandler());
		// Without RECORD_AUDIO granted, recording is refused through the fail callback.
		call("startMic", "onFail", "onVolume", "onRecord");
		settle();
		assertEquals("javascript:onFail(\"Cannot record: no record permission!\")", web.getLastLoadedUrl());

		// Granting the permission and mounting external storage lets the next start record, and
		// after 300 ms the volume callback has reached the page.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		call("startMic", "onFail", "onVolume", "onRecord");
		Thread.sleep(300);
		settle();
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:onVolume("));
		call("endMic");
		settle();
		// The recorder of the JVM writes no sound: the page hears that there is none to read.
		String noSound = "javascript:onFail(\"Cannot record: error reading record file!\")";
		assertEquals(noSound, web.getLastLoadedUrl());

		// a new recording is not stopped by the 10 s timer of the one ended before it
		Thread.sleep(2000);
		call("startMic", "onFail", "onVolume", "onRecord");
		Thread.sleep(8500);
		settle();
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:onVolume("));
		call("endMic");
		settle();
		assertEquals(noSound, web.getLastLoadedUrl());
	}

	@Test
	public void theLoginStateIsGivenOnlyToATrustedPage() throws Exception {
		openPage(false, AppAdConfig.getInstance().getAdServiceHandler());
		// An untrusted page's request for the login status is refused with code 500.
		assertEquals(500, call("getLoginStatus", "onLogin").getInt("code"));

		// On a trusted page the handler's login status reaches the callback, and asking for the
		// login panel sends a loginStatusChange event.
		openPage(true, AppAdConfig.getInstance().getAdServiceHandler());
		call("getLoginStatus", "onLogin");
		settle();
		assertEquals("javascript:onLogin('{\"isLogin\":false}')", web.getLastLoadedUrl());
		call("showLoginPanel", "0", "onLogin");
		settle();
		assertTrue(web.getLastLoadedUrl().contains("loginStatusChange"));
	}

	/** A host whose user is O'Brien and whose scanner reads a two-line card. */
	private static class Host extends DefaultAdServiceHandler {
		/**
		 * The apostrophe checks escaping inside the single-quoted callback argument.
		 */
		@Override
		public String getLoginStatus() {
			return "{\"isLogin\":false,\"nick\":\"O'Brien\"}";
		}

		/**
		 * Answers at once by casting the listener back to the bridge, with a card text holding a
		 * newline.
		 */
		@Override
		public void scanQRCode(Activity activity, AdServiceListener listener) {
			((AdJsBridge) listener).handleScanFinish("QR_CODE", "BEGIN:VCARD\nEND:VCARD");
		}
	}

	@Test
	public void quotesAndLineBreaksReachThePageInsideItsScriptString() throws Exception {
		openPage(true, new Host());
		call("getLoginStatus", "onLogin");
		settle();
		// The quote reaches the page as \' inside the single-quoted script string.
		assertEquals("javascript:onLogin('{\"isLogin\":false,\"nick\":\"O\\'Brien\"}')", web.getLastLoadedUrl());

		call("scanQRCode", "page", "onScan");
		settle();
		// The newline reaches the page as the two characters \n, so the script string stays on one
		// line.
		assertEquals("javascript:onScan('BEGIN:VCARD\\nEND:VCARD')", web.getLastLoadedUrl());
	}

	@Test
	public void badCallsAndAMissingHandlerAreAnsweredWithAnError() throws Exception {
		openPage(false, null);
		// With no handler, a string for vibrate, an unknown method and a mic start are each
		// answered with 500.
		assertEquals(500, call("vibrate", "much").getInt("code"));
		assertEquals(500, call("noSuchMethod").getInt("code"));
		assertEquals(500, call("startMic", "onFail", "onVolume", "onRecord").getInt("code"));
		// Sharing is accepted with 200 but loads no callback, so the last URL stays as it was.
		String before = web.getLastLoadedUrl();
		assertEquals(200, call("shareToWXFriend", "t", "d", URL, "", "onShare").getInt("code"));
		settle();
		assertEquals(before, web.getLastLoadedUrl());
	}
}
