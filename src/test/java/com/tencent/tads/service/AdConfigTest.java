/*
 * Checks that AdConfig applies the served config, keeps it across a restart, and refuses a config
 * missing a required node. The server's configFile is shared static state, so each instance keeps
 * the path it saw at creation, and tearDown restores it after waiting for tasks.
 */
package com.tencent.tads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.tads.SdkHarness;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
	/**
	 * Read when JUnit builds the test instance, before setUp, so it holds the file served before
	 * any test swapped it.
	 */
	private final Path served = SdkHarness.SERVER.configFile;

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	@After
	public void tearDown() throws Exception {
		// Waiting first means no refresh still running reads configFile while it is being
		// restored.
		SdkHarness.awaitTasks();
		SdkHarness.SERVER.configFile = served;
	}

	@Test
	public void refreshAppliesTheServedConfigAndKeepsItAcrossARestart() throws Exception {
		// The ad service that start runs has fetched the served config and applied it.
		assertEquals(1500, AdConfig.getInstance().getSplashWait());
		assertFalse(AdConfig.getInstance().isSplashEnabled());
		assertEquals("http://news.l.adhost.example/app?served=1&", AdConfig.getInstance().getLviewUrl());
		assertEquals("20261201", AdConfig.getInstance().getVersion());

		SdkHarness.restart();
		SdkHarness.start("");
		assertEquals(1500, AdConfig.getInstance().getSplashWait());
		// The server answers -1 to the version it served: the config stays.
		AdConfig.getInstance().refreshIfStale(true, false);
		SdkHarness.awaitTasks();
		assertEquals("-1", AdConfig.getInstance().getVersion());
		assertEquals(1500, AdConfig.getInstance().getSplashWait());
	}

	@Test
	public void aConfigWithoutARequiredNodeIsRefusedAndReported() throws Exception {
		AdConfig.getInstance().reload();
		SdkHarness.awaitTasks();
		Path broken = Files.createTempFile("config", ".xml");
		String xml = new String(Files.readAllBytes(served), StandardCharsets.UTF_8);
		// The copy drops the <ad>true</ad> node, changes 1500 to 2500 and bumps the version so
		// refreshIfStale fetches it; splash wait staying 1500 shows it was refused.
		Files.write(broken, xml.replace("<ad>true</ad>", "").replace("1500", "2500").replace("20261201", "20261202")
				.getBytes(StandardCharsets.UTF_8));
		SdkHarness.SERVER.configFile = broken;

		AdConfig.getInstance().refreshIfStale(true, false);
		SdkHarness.awaitTasks();
		assertEquals(1500, AdConfig.getInstance().getSplashWait());
		// The refusal is reported to /exception/ with code 402 in the body.
		assertTrue(SdkHarness.SERVER.received("/exception/").stream().anyMatch(r -> r.body.contains("\"code\":402")));
	}
}
