/*
 * Drives the http service of a started SDK through four requests to the harness's echo address,
 * with one path refused, and checks that each reaches the shared callback as a finish or a
 * failure. The callback writes into the heard list. The test polls that list while settling the
 * harness, so the assert runs once four answers have arrived or the wait has run out. The order of
 * answers is not asserted.
 */
package com.tencent.ads.common.dataservice.http.impl;

import static org.junit.Assert.assertTrue;

import com.tencent.ads.common.AdCommon;
import com.tencent.ads.common.dataservice.DataCallback;
import com.tencent.ads.common.dataservice.http.HttpRequest;
import com.tencent.ads.common.dataservice.http.HttpResponse;
import com.tencent.ads.common.dataservice.http.HttpService;
import com.tencent.ads.common.utils.RequestBody;
import com.tencent.tads.SdkHarness;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpExecutorTest {
	private final List<String> heard = new ArrayList<String>();
	private final DataCallback<HttpRequest, HttpResponse> callback = new DataCallback<HttpRequest, HttpResponse>() {
		@Override
		public void onRequestStart(HttpRequest request) {
		}

		@Override
		public void onRequestFinish(HttpRequest request, HttpResponse response) {
			// The test expects the echoed body to be the method, the X-test header value and the
			// request body joined by spaces, as in "GET one " with a trailing space when there is
			// no body.
			heard.add(new String((byte[]) response.result()));
		}

		@Override
		public void onRequestFailed(HttpRequest request, HttpResponse response) {
			// Only the error's class name is kept, so the refused path must surface as an
			// IOException to match "failed IOException".
			heard.add("failed " + response.error().getClass().getSimpleName());
		}
	};

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	@Test
	public void theGenericHttpServiceGetsPostsAndFailsOnAnErrorStatus() throws Exception {
		HttpService http = (HttpService) AdCommon.getInstance().getService("http");
		List<NameValuePair> headers = Arrays.<NameValuePair> asList(new BasicNameValuePair("X-test", "one"));
		// Set before any submit so that only the /broken request is refused and the other three
		// can still finish.
		SdkHarness.SERVER.refusing = "/broken";

		http.submit(new BasicHttpRequest("http://echo.adhost.example/get", "GET", null, headers), callback);
		http.submit(new BasicHttpRequest("http://echo.adhost.example/post", "POST", new RequestBody("hello"), headers),
				callback);
		http.submit(new BasicHttpRequest("http://echo.adhost.example/broken", "GET", null, headers), callback);
		http.submit(new BasicHttpRequest("http://echo.adhost.example/put", "PUT", new RequestBody("again"), headers),
				callback);
		// Polls at most 200 times 20 ms, about four seconds, settling the harness each time so
		// queued callbacks are delivered, and leaves early once four answers are heard.
		for (int i = 0; i < 200 && heard.size() < 4; i++) {
			Thread.sleep(20);
			SdkHarness.settle();
		}

		// heard is printed if this fails; containsAll lets the four answers arrive in any order.
		assertTrue(heard.toString(), heard.containsAll(Arrays.asList("GET one ", "POST one hello", "PUT one again",
				"failed " + IOException.class.getSimpleName())));
	}
}
