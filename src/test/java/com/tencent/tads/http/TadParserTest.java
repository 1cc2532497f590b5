/*
 * Checks what TadParser.parseResponse reads into a BannerLview: the index value is itself a JSON
 * string holding per-channel slots, and orders come from the order array, while answers the parser
 * rejects make it return false.
 */
package com.tencent.tads.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.lview.BannerLview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TadParserTest {

	@Test
	public void anAnswerIsReadOnlyWithCodeZeroAndItsOrdersOnlyWithAnOid() throws Exception {
		BannerLview result = new BannerLview("news");
		// The index is JSON nested as a string inside the answer, hence the doubled escaping; its
		// news entry has a tv_banner with rot 7,8 and seq 3, and a splash with rot 9.
		String answer = "{\"\":0,\"index\":\"[{\\\"channel\\\":\\\"news\\\",\\\"tv_banner\\\":{\\\"rot\\\":\\\"7,8\\\","
				+ "\\\"seq\\\":\\\"3\\\",\\\"\\\":\\\"top\\\"},\\\"splash\\\":{\\\"rot\\\":\\\"9\\\"}}]\","
				+ "\"order\":[{\"\":\"7\",\"title\":\"seven\",\"timelife\":\"5\"}]}";
		assertTrue(TadParser.parseResponse(answer, result));
		ChannelAdItem news = result.channelMap.get("news");
		// The banner's toString gives its rot back, and the test expects its seq array to start 3,
		// 2.
		assertEquals("7,8", news.getBannerAd().toString());
		assertEquals(3, news.getBannerAd().getSeqArray()[0]);
		assertEquals(2, news.getBannerAd().getSeqArray()[1]);
		assertEquals("top", news.getBannerAd().getLoc());
		assertNull(news.getSplashAd());
		// The only order has no oid field, so parseResponse returns true yet orderMap stays empty.
		assertTrue(result.orderMap.isEmpty());

		// A short answer with an index array, text that is not JSON, and null each make it return
		// false.
		assertFalse(TadParser.parseResponse("{\"\":2,\"index\":[]}", new BannerLview("news")));
		assertFalse(TadParser.parseResponse("not json", new BannerLview("news")));
		assertFalse(TadParser.parseResponse(null, new BannerLview("news")));
	}
}
