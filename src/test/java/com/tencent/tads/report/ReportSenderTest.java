/*
 * Tests ReportSender's two routes: single pings to /p, /lclick, the order's mmaExpApiList url and
 * the type endpoint, and dp3 batches to /qqnews/ that sendFlush sends. A ping that fails is saved
 * to the ping preferences at sendStop and sent again at sendInit, and off wifi a ping waits until
 * a flush runs on wifi.
 */
package com.tencent.tads.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.tencent.tads.SdkHarness;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	/**
	 * Builds an order with the fields the reports read: loid 16 in channel news, load and request
	 * ids, and one mmaExpApiList url ending in the oid so its hit can be found.
	 */
	private static TadOrder order(String oid) {
		TadOrder order = new TadOrder();
		order.oid = oid;
		order.loid = 16;
		order.channel = "news";
		order.loadId = "load1";
		order.reqId = "req1";
		order.mmaExpApiList = new ArrayList<String>(Arrays.asList("http://mma.adhost.example/imp?o=" + oid));
		return order;
	}

	private static SharedPreferences savedPings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.tencent.tad.ping", Context.MODE_PRIVATE);
	}

	@Test
	public void theReportsOfAnOrderReachTheServerAsPingsAndOneBatch() throws Exception {
		TadOrder order = order("9001");
		TadEmptyItem empty = new TadEmptyItem();
		empty.oid = "9002";
		empty.loid = 1;
		// reportOrder twice for one order gives two exposure pings but only one mmaExpApiList hit,
		// as the asserts below show.
		ReportSender.reportOrder(order, true);
		ReportSender.reportOrder(order, true);
		ReportSender.reportClick(order);
		ReportSender.reportOrderWithType(order, "mind");
		ReportSender.reportEmpty(empty, false);
		ReportSender.reportOrderEvent(order, 955);
		ReportSender.sendFlush();
		SdkHarness.settle();

		adserver.StandInAdServer.Request exposure = SdkHarness.SERVER.received("p.l.adhost.example/p?").get(0);
		assertEquals("9001", exposure.param("oid"));
		assertEquals("0", exposure.param("t"));
		assertEquals("req1", exposure.param("reqid"));
		assertTrue(exposure.param("data").length() > 0);
		// These two /p requests match the two reportOrder calls; the empty item's ping, found by
		// its oid below, is not among them.
		assertEquals(2, SdkHarness.SERVER.received("p.l.adhost.example/p?").size());
		assertEquals("1", SdkHarness.SERVER.received("oid=9002").get(0).param("t"));
		assertEquals(1, SdkHarness.SERVER.received("mma.adhost.example/imp?o=9001").size());
		assertEquals("9001", SdkHarness.SERVER.received("/lclick?").get(0).param("oid"));
		assertEquals("mind", SdkHarness.SERVER.received("t.l.adhost.example/?t=s").get(0).param("type"));

		JSONObject batch = new JSONObject(SdkHarness.SERVER.received("/qqnews/").get(0).body);
		assertEquals("100", batch.getString("chid"));
		JSONObject fill = batch.getJSONArray("adfill").getJSONObject(0);
		// Events of one order sit together; a repeated id is sent as 1.
		assertEquals("9001,1,9002", fill.getString("oid"));
		// The code list is split on commas, so index 2 is the third event of the batch.
		assertEquals("998", fill.getString("code").split(",")[2]);
	}

	@Test
	public void aPingThatFailsIsSavedAtStopAndSentAtTheNextStart() throws Exception {
		ReportSender.sendInit();
		// Refusing /lclick makes the click ping fail with status 503, the value restart set.
		SdkHarness.SERVER.refusing = "/lclick";
		ReportSender.reportClick(order("9003"));
		SdkHarness.settle();
		ReportSender.sendStop();
		SdkHarness.settle();
		// sendStop saved one entry for the refused click, and its value is 1.
		assertEquals(1, savedPings().getAll().size());
		assertEquals(1, savedPings().getAll().values().iterator().next());

		SdkHarness.SERVER.refusing = null;
		ReportSender.sendInit();
		SdkHarness.settle();
		// Two /lclick requests: the refused first try and the resend at sendInit, since the server
		// records refused requests too.
		assertEquals(2, SdkHarness.SERVER.received("/lclick").size());
		assertTrue(savedPings().getAll().isEmpty());
	}

	@Test
	public void offWifiAPingWaitsForAFlushOnWifi() throws Exception {
		// The connectivity shadow now reports mobile, so the click is held rather than sent.
		SdkHarness.useNetwork(ConnectivityManager.TYPE_MOBILE);
		ReportSender.reportClick(order("9004"));
		SdkHarness.settle();
		assertTrue(SdkHarness.SERVER.received("/lclick").isEmpty());

		SdkHarness.useNetwork(ConnectivityManager.TYPE_WIFI);
		ReportSender.sendFlush();
		SdkHarness.settle();
		assertEquals(1, SdkHarness.SERVER.received("/lclick").size());
	}
}
