/*
 * Exercises the SDK's material caches end to end against the test server: images checked by md5,
 * H5 zips resumed from a partial file, splash videos resolved from a vid, and trimming of the
 * image directory. Each test starts from a restarted and started SDK, hands orders to a cache's
 * prefetch call, then settles the SDK so downloads, callbacks and reports finish before it checks
 * files on disk and the requests the server recorded.
 */
package com.tencent.tads.fodder;

import static adserver.StandInAdServer.materialUrl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.tads.SdkHarness;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

	@Before
	public void setUp() throws Exception {
		// restart must come first so singletons and the recorded requests are reset before start
		// runs its first refresh; start then clears the requests again, so only this test's calls
		// are seen.
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	/**
	 * The prefetch methods take a changeable ArrayList of orders; one order per call is enough for
	 * each case here.
	 */
	private static ArrayList<TadOrder> orders(TadOrder order) {
		return new ArrayList<TadOrder>(Collections.singletonList(order));
	}

	/**
	 * Reads a material from the stubs directory, giving the bytes that sizes and file contents
	 * written by the caches are compared against.
	 */
	private static byte[] material(String name) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/adserver/materials", name));
	}

	@Test
	public void imagesAreFetchedAndKeptOnlyWhenTheirMd5Matches() throws Exception {
		TadOrder order = new TadOrder();
		order.resourceUrl0 = materialUrl("splash.png");
		order.bannerUrl = materialUrl("banner.png");
		TadOrder broken = new TadOrder();
		// The second order's url carries an md5 that the asserts below expect to fail validation,
		// so its file must not be kept.
		broken.resourceUrl0 = "http://img.adhost.example/material/standby.png?md5=00000000000000000000000000000000";
		ImageResourceCache cache = ImageResourceCache.getInstance();
		cache.prefetchImages(orders(order));
		cache.prefetchImages(orders(broken));
		// Both prefetches run on the SDK's task pool; settle waits for them and drains the loopers
		// before any file is checked.
		SdkHarness.settle();

		assertTrue(cache.validateImage(order.resourceUrl0));
		// outHeight is read from the kept file, so 128 shows the cached image decodes at the
		// served size.
		assertEquals(128, cache.getImageOptions(order.resourceUrl0).outHeight);
		assertTrue(new File(cache.getBannerPath(order.bannerUrl)).exists());
		assertFalse(cache.validateImage(broken.resourceUrl0));
		assertFalse(new File(cache.getImagePath(broken.resourceUrl0)).exists());
		// The cache's image event is only queued; sendFlush posts the batch, and the second settle
		// lets it reach the server, where the body is searched for the im id.
		ReportSender.sendFlush();
		SdkHarness.settle();
		assertTrue(SdkHarness.SERVER.received("/qqnews/").stream().anyMatch(r -> r.body.contains("\"id\":\"im\"")));
	}

	/** An H5 download of the url that was cut after 100 bytes, resumed by the cache; its entry. */
	private static FodderEntry resumeCut(String url) throws Exception {
		H5ResourceCache cache = H5ResourceCache.getInstance();
		// Records a download entry at progress 100 and then writes exactly the first 100 bytes of
		// the zip to that entry's file, so the cache finds a download that stopped at byte 100.
		FodderEntry cut = new FodderEntry(TadUtil.toMd5(url), cache.extractMd5(url), url);
		cut.insert();
		cut.progress = 100;
		cut.updateProgress();
		// The cache directory may not exist yet; without mkdirs the RandomAccessFile below would
		// fail to open the file.
		new File(cache.getFilePath(cut.vid)).getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(cache.getFilePath(cut.vid), "rw")) {
			file.write(material("splash-h5.zip"), 0, 100);
		}
		TadOrder order = new TadOrder();
		order.resourceUrl1 = url;
		cache.prefetch(orders(order));
		SdkHarness.settle();
		return cut;
	}

	@Test
	public void aCutH5DownloadResumesWhereItStopped() throws Exception {
		H5ResourceCache cache = H5ResourceCache.getInstance();
		byte[] zip = material("splash-h5.zip");
		// The resume=1 query marks this url so its request can be picked out of the recorded ones
		// by that text.
		FodderEntry cut = resumeCut(materialUrl("splash-h5.zip").replace("?", "?resume=1&"));

		// The request must ask for bytes=100- because the entry recorded 100 bytes; progress then
		// ends at the zip's full length, 100 already on disk plus the rest received.
		assertEquals("bytes=100-", SdkHarness.SERVER.received("resume=1").get(0).headers.get("Range"));
		assertTrue(cache.isCached(cut.vid));
		assertEquals(zip.length, FodderEntry.findByVid(cut.vid).progress);
		ReportSender.sendFlush();
		SdkHarness.settle();
		// The h5 id in the flushed batch shows the finished download was reported.
		assertTrue(SdkHarness.SERVER.received("/qqnews/").stream().anyMatch(r -> r.body.contains("\"id\":\"h5\"")));

		// a server that ignores Range sends the whole file, which is written from its start
		FodderEntry whole = resumeCut(materialUrl("splash-h5.zip").replace("?", "?whole=1&"));
		// Comparing whole arrays also rules out a file longer than the zip, which appending after
		// byte 100 would produce.
		assertArrayEquals(zip, Files.readAllBytes(Paths.get(cache.getFilePath(whole.vid))));
		assertEquals(zip.length, FodderEntry.findByVid(whole.vid).progress);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void aSplashVideoIsResolvedFromItsVidAndCached() throws Exception {
		TadOrder order = new TadOrder();
		// Only playVid is set; the video cache turns the vid into a download itself, and the path
		// it returns must hold exactly the bytes of v5002.mp4.
		order.playVid = "v5002";
		VideoFodderCache.getInstance().prefetch(orders(order));
		SdkHarness.settle();

		String path = VideoFodderCache.getInstance().getVideoPath("v5002");
		assertNotNull(path);
		assertEquals(material("v5002.mp4").length, new File(path).length());
	}

	@Test
	public void trimmingDropsExpiredFilesThenTheLeastRecentlyUsedUntilUnderTheLimit() throws Exception {
		// Files are made straight in the image cache directory with a .pic name, without any
		// download, and trimCache is then run on them.
		File dir = new File(ImageResourceCache.getInstance().dir);
		dir.mkdirs();
		long now = System.currentTimeMillis();
		// The expired file is eight days old and one byte; the other three are 4 << 20 = 4,194,304
		// bytes each, one second apart, and the test expects dropping oldest to be enough, leaving
		// older and newest.
		File expired = file(dir, "expired", 1, now - 8L * 24 * 60 * 60 * 1000);
		File oldest = file(dir, "oldest", 4 << 20, now - 3000);
		File older = file(dir, "older", 4 << 20, now - 2000);
		File newest = file(dir, "newest", 4 << 20, now - 1000);
		ImageResourceCache.getInstance().trimCache();

		assertFalse(expired.exists());
		assertFalse(oldest.exists());
		assertTrue(older.exists() && newest.exists());
	}

	/**
	 * Makes a file of the given length with setLength and backdates its modification time, which
	 * the test's expectations treat as both its age and its last use.
	 */
	private static File file(File dir, String name, int size, long modified) throws Exception {
		File file = new File(dir, name + ".pic");
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(size);
		}
		file.setLastModified(modified);
		return file;
	}
}
