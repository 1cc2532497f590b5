/*
 * Tests how AdPatchManager takes up a patch that AdConfig's refresh lists: the jar is downloaded
 * with its id and md5 recorded, and at the next start it replaces AdPatch.jar. A second case
 * serves a config naming a patch whose jar the server can't give and checks that the recorded
 * patch 7 stays as it was.
 */
package com.tencent.tads.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.utility.Utils;
import com.tencent.tads.SdkHarness;
import com.tencent.tads.service.AdConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPatchManagerTest {
	/**
	 * The jar the test server hands out for patch 7; its md5 is what the manager must record.
	 */
	private static final File SERVED_JAR = new File("stubs/adserver/patches/7.jar");

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	private static AdPatchManager patches() {
		return AdPatchManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aServedPatchIsDownloadedAndTakenUpAtTheNextStart() throws Exception {
		// refresh fetches the config naming patch 7; awaitTasks waits for the download running on
		// the task pool.
		AdConfig.getInstance().refresh(false);
		SdkHarness.awaitTasks();
		assertEquals("7", patches().getPatchId());
		assertEquals(Utils.toMd5(SERVED_JAR), patches().getMd5());
		File downloaded = new File(patches().getNewPatchFilePath());
		assertTrue(downloaded.exists());

		SdkHarness.restart();
		// An empty chid reuses the saved one, and this start is where the downloaded file is moved
		// into place.
		SdkHarness.start("");
		// The new patch replaces AdPatch.jar and its md5 matches; loading dex can't run on the JVM.
		assertFalse(downloaded.exists());
		assertTrue(new File(patches().getPatchDir(), "AdPatch.jar").exists());
		assertFalse(AdPatchManager.isInjected());
	}

	@Test
	public void aPatchThatCantBeFetchedLeavesTheStoredOneAlone() throws Exception {
		AdConfig.getInstance().refresh(false);
		SdkHarness.awaitTasks();
		Path config = Files.createTempFile("config", ".xml");
		// The copy names patch 9 with a different md5 and carries a newer version, so
		// refreshIfStale takes it up.
		String xml = new String(Files.readAllBytes(SdkHarness.SERVER.configFile), StandardCharsets.UTF_8);
		Files.write(config, xml.replace("<id>7</id>", "<id>9</id><md5>0123456789abcdef0123456789abcdef</md5>")
				.replace("20261201", "20261203").getBytes(StandardCharsets.UTF_8));
		Path served = SdkHarness.SERVER.configFile;
		SdkHarness.SERVER.configFile = config;
		try {
			AdConfig.getInstance().refreshIfStale(true, false);
			SdkHarness.awaitTasks();
		} finally {
			SdkHarness.SERVER.configFile = served;
		}
		assertEquals("7", patches().getPatchId());
		assertEquals(Utils.toMd5(SERVED_JAR), patches().getMd5());
		assertEquals(Utils.toMd5(SERVED_JAR), Utils.toMd5(new File(patches().getNewPatchFilePath())));
	}
}
