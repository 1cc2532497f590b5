/*
 * Exercises the lives loader from AdCommon against the harness server. A live ad request is sent
 * to /livemsg, and its media response is passed to the listener's validate before success is
 * reported. A repeat of the same request is served without a new server request. The tests also
 * cover a refusing server, a stale cache entry, failures with their error codes, a timeout and an
 * abort. Each request is built by request() and run to its end by load(), which polls the Heard
 * listener. The harness is restarted and started before every test.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.ads.common.AdCommon;
import com.tencent.ads.common.dataservice.lives.LiveLoader;
import com.tencent.ads.common.dataservice.lives.LiveRequest;
import com.tencent.ads.common.dataservice.lives.LiveRequestListener;
import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.SdkHarness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveDataServiceTest {
	private LiveLoader loader;

	/** A host's listener: what it heard, and the responses it was asked to check. */
	private static class Heard implements LiveRequestListener {
		final List<String> events = new ArrayList<String>();
		final List<MediaResponse> checked = new ArrayList<MediaResponse>();
		/**
		 * Set by either success or failure, and stays null if neither was heard.
		 */
		LiveResult result;

		@Override
		public void onRequestStart(LiveRequest request) {
			events.add("start");
		}

		@Override
		public void onRequestSuccess(LiveRequest request, LiveResult response) {
			events.add("success");
			result = response;
		}

		@Override
		public void onRequestFailed(LiveRequest request, LiveResult response) {
			events.add("failed " + response.getError().getCode());
			result = response;
		}

		@Override
		public ErrorCode validate(MediaResponse response) {
			checked.add(response);
			// Recording the response lets a test see which media id was checked; returning null
			// lets the requests in these tests go on to succeed.
			return null;
		}
	}

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
		loader = AdCommon.getLivesService();
	}

	/**
	 * Each request carries its adtype and one id pair as extra params, a new AdMonitor as stat,
	 * and a request id like req-10-c1 for adtype 10 and value c1, which the first test finds sent
	 * as the requestid parameter.
	 */
	private static LiveAdRequest request(int adType, String key, String value) {
		LiveAdRequest request = new LiveAdRequest(adType);
		Map<String, String> params = new HashMap<String, String>();
		params.put("adtype", String.valueOf(adType));
		params.put(key, value);
		request.setExtraParams(params);
		request.setStat(new AdMonitor());
		request.setRequestId("req-" + adType + "-" + value);
		return request;
	}

	/** Starts the request and waits until the listener heard its end. */
	private Heard load(LiveAdRequest request) throws Exception {
		Heard heard = new Heard();
		// The listener is also the validator, so checked collects each response passed to
		// validate.
		request.setResponseValidator(heard);
		loader.start(request, heard);
		// Two events, start and then success or failure, mark the end; waits at most 300 times 20
		// ms, about six seconds, settling the harness each pass.
		for (int i = 0; i < 300 && heard.events.size() < 2; i++) {
			Thread.sleep(20);
			SdkHarness.settle();
		}
		return heard;
	}

	private static int liveRequests() {
		// Counts every request the server got on /livemsg, including repeated tries.
		return SdkHarness.SERVER.received("/livemsg").size();
	}

	@Test
	public void aLiveRequestIsAnsweredCheckedAndCachedThenServedFromTheCache() throws Exception {
		Heard first = load(request(10, "cid", "c1"));

		assertEquals("[start, success]", first.events.toString());
		assertEquals(1001, first.result.getResult().getItems()[0].getOid());
		assertEquals("c1", first.checked.get(0).getMediaId());
		// The first request went to /livemsg asking for a JSON answer and carrying the request id
		// built by request().
		adserver.StandInAdServer.Request sent = SdkHarness.SERVER.received("/livemsg").get(0);
		assertEquals("json", sent.param("resp_type"));
		assertEquals("req-10-c1", sent.param("requestid"));

		// Same adtype and id as the first request, so the answer comes from the cache: still oid
		// 1001, and the server count stays at 1.
		Heard second = load(request(10, "cid", "c1"));
		assertEquals("[start, success]", second.events.toString());
		assertEquals(1001, second.result.getResult().getItems()[0].getOid());
		assertEquals(1, liveRequests());
	}

	@Test
	public void aFailingServerIsRetriedThenTheCacheOrTheErrorAnswers() throws Exception {
		// Warms the cache for vid v1 before the server starts refusing /livemsg.
		load(request(9, "vid", "v1"));
		SdkHarness.SERVER.refusing = "/livemsg";

		Heard cached = load(request(9, "vid", "v1"));
		assertEquals("[start, success]", cached.events.toString());
		assertEquals(901, cached.result.getResult().getItems()[0].getOid());
		// Index 0 is the warm-up, so index 4 is the refused request's fourth try, sent with rt=3;
		// the listener still hears success from the cached answer.
		assertEquals("3", SdkHarness.SERVER.received("/livemsg").get(4).param("rt"));
		// v2 has no cache entry, so a refused request fails with code 202.
		assertEquals("[start, failed 202]", load(request(9, "vid", "v2")).events.toString());

		// With refusal status 302 instead, an uncached request fails with 201 rather than 202.
		SdkHarness.SERVER.refusingStatus = 302;
		assertEquals("[start, failed 201]", load(request(12, "vid", "v3")).events.toString());
	}

	@Test
	public void aStaleCacheIsAskedAgainAndAnAnswerWithoutAdsIsAnError() throws Exception {
		// The entry for c2 is stored with a time 48 hours in the past, so the loader asks the
		// server again instead of serving oid 7.
		LiveAdRequest stale = request(10, "cid", "c2");
		byte[] old = "{\"items\":[{\"oid\":7}]}".getBytes("UTF-8");
		((LiveDataService) loader).getCacheService().put(stale, old, "old", System.currentTimeMillis() - 48L * 3600 * 1000);

		// The server's oid 1001 is heard, not the cached 7, after one /livemsg request.
		assertEquals(1001, load(stale).result.getResult().getItems()[0].getOid());
		assertEquals(1, liveRequests());
		// In the test name's terms, adtype 11 gets an answer without ads, and that is reported as
		// failure 202.
		assertEquals("[start, failed 202]", load(request(11, "cid", "c3")).events.toString());
	}

	@Test
	public void aRequestThatTakesTooLongTimesOutAndAnAbortedOneIsHeardNoMore() throws Exception {
		// Every answer is held back 1.5 s, longer than the loader waits, so the request times out.
		SdkHarness.SERVER.delayMs = 1500;
		Heard slow = new Heard();
		loader.start(request(12, "vid", "v4"), slow);
		// Advances the main looper by 3 s so the timeout fires without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("[start, failed 205]", slow.events.toString());

		Heard aborted = new Heard();
		LiveAdRequest request = request(12, "vid", "v5");
		loader.start(request, aborted);
		// Aborting right after start silences the listener: after 2 s and a settle it has heard
		// only start.
		loader.abort(request, aborted, true);
		Thread.sleep(2000);
		SdkHarness.settle();
		assertEquals("[start]", aborted.events.toString());
		// The timed-out request hears nothing more when the late answer arrives, and keeps the
		// result from its failure.
		assertEquals("[start, failed 205]", slow.events.toString());
		assertNotNull(slow.result);
	}
}
