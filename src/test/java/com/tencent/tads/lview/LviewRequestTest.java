/*
 * Drives the four slot requests (banner, poster, detail banner, sponsored) against the test server
 * and checks that each ends in its listener with an ExternalAdLoader, also when the answer is
 * unreadable or the request fails. Loaders are kept by name in a map; reportedCodes shows them and
 * flushes, so the dp3 codes each path reported can be checked.
 */
package com.tencent.tads.lview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.tads.SdkHarness;
import com.tencent.tads.extern.ExternalAdLoader;
import com.tencent.tads.manager.AdRequestManager;
import com.tencent.tads.report.ReportSender;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LviewRequestTest {
	/**
	 * Filled by the listeners; JUnit makes a new instance per test method, so each test starts
	 * with an empty map.
	 */
	private final Map<String, ExternalAdLoader> answers = new HashMap<String, ExternalAdLoader>();

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	/** Sends the request with a listener of the kind the host's requests use. */
	private void send(final String name, LviewRequest request) {
		// The cast gives the lambda the AdResponseListener type; the loader it receives is stored
		// under name.
		request.setListener((AdRequestManager.AdResponseListener) loader -> answers.put(name, loader));
		request.sendRequest();
	}

	/** The dp3 event codes that the shown loaders reported, in the batch the stand-in got. */
	private List<String> reportedCodes() throws Exception {
		for (ExternalAdLoader loader : answers.values()) {
			// Each loader is shown first, so codes tied to showing are in the batch that sendFlush
			// then sends.
			loader.onPageShown();
		}
		ReportSender.sendFlush();
		SdkHarness.settle();
		return SdkHarness.reportedCodes();
	}

	@Test
	public void eachSlotRequestEndsInItsListenerWithWhatTheServerAnswered() throws Exception {
		send("banner", new BannerLview("news"));
		send("poster", new PosterLview("news", "cover1"));
		send("detail", new DetailBannerLview("news", "cover1"));
		send("sponsored", new SponsoredLview("news", "cover1"));
		SdkHarness.settle();

		// All four requests go to /app with channel news in the body, so a count of four means
		// none was dropped or merged.
		assertEquals(4, SdkHarness.SERVER.received("/app").stream()
				.filter(r -> r.body.contains("\"channel\":\"news\"")).count());
		assertEquals("1601", answers.get("banner").emptyItem.oid);
		assertEquals("sd1601", answers.get("banner").emptyItem.serverData);
		assertEquals("cover1", answers.get("poster").emptyItem.coverId);
		assertNull(answers.get("detail").getAdOrder());
		assertNull(answers.get("sponsored").getAdOrder());
		List<String> codes = reportedCodes();
		// The test expects four 997 codes, one per request, plus 900, 901, 998 and 999 somewhere
		// in the batch.
		assertEquals(4, codes.stream().filter("997"::equals).count());
		assertTrue(codes.containsAll(Arrays.asList("900", "901", "998", "999")));
	}

	@Test
	public void anUnreadableAnswerAndAFailedRequestStillEndInTheListener() throws Exception {
		BannerLview unreadable = new BannerLview("news");
		unreadable.setListener(loader -> answers.put("unreadable", loader));
		// finish is called directly with an answer the parser rejects, so this loader uses no
		// network at all.
		unreadable.finish("{\"\":3}");
		// refusing makes the server turn down /app with refusingStatus, which restart set to 503,
		// so the second banner's request fails.
		SdkHarness.SERVER.refusing = "/app";
		send("failed", new BannerLview("news"));
		SdkHarness.settle();

		assertNull(answers.get("unreadable").getAdOrder());
		assertNull(answers.get("failed").getAdOrder());
		assertTrue(reportedCodes().containsAll(Arrays.asList("909", "910")));
	}
}
