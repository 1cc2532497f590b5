/*
 * Checks how AdManager.start handles the chid: it is saved to preferences, reused after a restart
 * when start gets an empty one, replaced by a new one, and refused when none was saved. Chid 112
 * is also covered, which needs AdSetting.CLIENT_DOMAIN and keeps it across restarts.
 */
package com.tencent.tads.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ads.utility.AdSetting;
import com.tencent.tads.SdkHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
	}

	/**
	 * The preferences file where start saves the chid; restart forgets only in-memory state, so
	 * this survives between starts.
	 */
	private static SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.tencent.ads.main.appadconfig",
				Context.MODE_PRIVATE);
	}

	@Test
	public void startSavesTheChidAndReusesItWhenGivenNone() throws Exception {
		assertTrue(SdkHarness.start("100"));
		assertTrue(AdManager.getInstance().isStart());
		assertTrue(AdManager.getInstance().isTriedStared());
		assertEquals("100", saved().getString("chid", ""));

		SdkHarness.restart();
		// An empty chid succeeds here only because the first start saved 100.
		assertTrue(SdkHarness.start(""));
		assertEquals("100", AdSetting.getChid());

		SdkHarness.restart();
		assertTrue(SdkHarness.start("200"));
		assertEquals("200", saved().getString("chid", ""));
	}

	@Test
	public void emptyChidWithNoneSavedIsRefused() throws Exception {
		// Nothing was saved in this test, so the empty chid is refused while isTriedStared still
		// turns true.
		assertFalse(SdkHarness.start(""));
		assertFalse(AdManager.getInstance().isStart());
		assertTrue(AdManager.getInstance().isTriedStared());
	}

	@Test
	public void tvStartNeedsADomainAndKeepsIt() throws Exception {
		assertFalse(SdkHarness.start("112"));

		// The first attempt returned false with no domain; setting CLIENT_DOMAIN before retrying
		// makes 112 start as the TV app.
		AdSetting.CLIENT_DOMAIN = "tv.example";
		assertTrue(SdkHarness.start("112"));
		assertEquals(AdSetting.APP.TV, AdSetting.getApp());
		assertFalse(AdManager.getInstance().isDomainEmpty());

		SdkHarness.restart();
		assertTrue(SdkHarness.start("112"));
		// restart set CLIENT_DOMAIN to empty, so this value must come from what the earlier start
		// saved.
		assertEquals("tv.example", AdSetting.CLIENT_DOMAIN);
	}
}
