/*
 * Caches zipped H5 splash resources under the app's files directory, one file per URL named by the
 * URL's MD5. prefetch gathers distinct HTTP resource URLs from orders and drops those whose record
 * is complete and whose file exists. For each remaining URL it reconciles the database row with a
 * fresh entry and queues a resumable H5 download. isCached later checks that a record is complete
 * and, when a digest is recorded, compares the file's MD5, deleting a file that mismatches.
 */
package com.tencent.tads.fodder;

import android.os.Environment;
import android.text.TextUtils;

import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadConfigManager;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class H5ResourceCache extends ResourceCache {

	private static final H5ResourceCache instance = new H5ResourceCache();

	public static H5ResourceCache getInstance() {
		return instance;
	}

	private H5ResourceCache() {
		this.suffix = ".zip";
		// The cache holds up to 50 MB; maxAge arrives in days and is converted to milliseconds
		// below.
		this.maxSize = 50L * 1024 * 1024;
		this.maxAge = TadConfigManager.getInstance().getCacheExpireDays();
		this.storageRoot = Environment.getExternalStorageDirectory();

		// For example, 3 days becomes 259,200,000 ms; a zero or negative setting falls back to 7
		// days.
		this.maxAge *= 24L * 60 * 60 * 1000;
		if (this.maxAge <= 0L) {
			this.maxAge = 7L * 24 * 60 * 60 * 1000;
		}

		// Without a context, dir stays null, so getFilePath returns null and prefetch does
		// nothing.
		if (TadUtil.CONTEXT != null) {
			File filesDir = TadUtil.CONTEXT.getFilesDir();
			if (null != filesDir) {
				this.dir = filesDir.getAbsolutePath() + fileSeparator
						+ "tad_cache" + fileSeparator + "splash_h5"
						+ fileSeparator;
			}
		}

		SLog.d("TadH5Manager", "TadH5Manager: " + this.dir);
	}

	/**
	 * Calls on this instance run one at a time, and nothing happens unless the TH5Splash feature
	 * is on.
	 */
	public synchronized void prefetch(ArrayList<TadOrder> orders) {
		if (!AdStrategyManager.getInstance().evaluateFeature(AdStrategyManager.Feature.TH5Splash)) {
			return;
		}

		if (!TadUtil.isEmpty(orders) && this.dir != null) {
			final ArrayList<String> h5Urls = new ArrayList<String>();
			for (TadOrder order : orders) {
				if (TadUtil.isHttpUrl(order.resourceUrl1)
						&& !h5Urls.contains(order.resourceUrl1)) {
					h5Urls.add(order.resourceUrl1);
				}
			}

			if (!TadUtil.isEmpty(h5Urls)) {
				final File dirFile = new File(this.dir);
				if (!dirFile.exists() && !dirFile.mkdirs()) {
					return;
				}

				// Routing through a HashSet leaves the list order unspecified; the contains check
				// above already keeps it distinct.
				HashSet<String> noDuplicate = new HashSet<String>();
				noDuplicate.addAll(h5Urls);
				h5Urls.clear();
				h5Urls.addAll(noDuplicate);
				removeCached(h5Urls);

				for (String url : h5Urls) {
					FodderEntry pendingEntry = new FodderEntry(
							TadUtil.toMd5(url), this.extractMd5(url), url);
					FodderEntry entry = FodderEntry
							.findByVid(pendingEntry.vid);
					String fileName = this.getFilePath(pendingEntry.vid);
					// A stored row is overwritten by the fresh zero-progress entry when it claims
					// progress but its file is gone, or when its md5 differs from the URL's.
					// Otherwise the stored row and its progress are reused, so the download
					// resumes.
					if (entry != null) {
						if (fileName != null && entry.progress > 0
								&& !new File(fileName).exists()) {
							pendingEntry.update();
							entry = pendingEntry;
						} else if (!TadUtil.isEqualIgnoreCase(entry.md5,
								pendingEntry.md5)) {
							pendingEntry.update();
							entry = pendingEntry;
						}
					} else {
						pendingEntry.insert();
						entry = pendingEntry;
					}
					// Queued even for a reused entry; the downloader returns at once if the entry
					// already holds its full size.
					FodderDownloader downloader = new FodderDownloader(entry, fileName, ResourceCache.TYPE_H5);
					TaskExecutor.getInstance().execute(downloader);
				}
			}
		}
	}

	private void removeCached(ArrayList<String> needDownload) {
		if (!TadUtil.isEmpty(needDownload)) {
			for (Iterator<String> it = needDownload.iterator(); it.hasNext();) {
				final String url = it.next();
				FodderEntry hadEntry = FodderEntry.findByVid(TadUtil.toMd5(url));
				// isValid(false) ignores the digest; the file's MD5 is checked only in isCached.
				if (hadEntry != null && hadEntry.isValid(false)) {
					final String filePath = this.getFilePath(hadEntry.vid);
					if (filePath != null && new File(filePath).exists()) {
						it.remove();
					}
				}
			}
		}
	}

	public boolean isCached(String vid) {
		boolean isCached = false;
		FodderEntry entry = FodderEntry.findByVid(vid);
		if (entry != null && entry.isValid(false)) {
			final String savePath = this.getFilePath(vid);
			if (savePath != null) {
				File file = new File(savePath);
				if (file.exists()) {
					if (TextUtils.isEmpty(entry.md5)) {
						isCached = true;
					} else {
						String md5 = TadUtil.getFileMd5(file);
						if (TadUtil.isEqualIgnoreCase(md5, entry.md5)) {
							isCached = true;
							// Touching the file resets its age, so trimCache does not delete a
							// resource that was just confirmed.
							file.setLastModified(System.currentTimeMillis());
						} else {
							file.delete();
						}
					}
				}
			}
		}
		return isCached;
	}
}
