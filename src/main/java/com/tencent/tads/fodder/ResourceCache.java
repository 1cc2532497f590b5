/*
 * Serves as the base for the file caches. Subclasses set the directory, suffix, size limit, age
 * limit and storage root. This class builds paths, extracts an expected digest from a URL query,
 * and trims the cache. trimCache first deletes files older than maxAge, then deletes files in
 * FileSorter order until the cache fits in maxSize and free space is at least maxSize.
 */
package com.tencent.tads.fodder;

import android.text.TextUtils;

import com.tencent.ads.utility.FileSorter;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadUtil;

import java.io.File;

public abstract class ResourceCache {

	private static final String TAG = "TadResourceManager";

	/**
	 * These values select the download path in FodderDownloader.run.
	 */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_H5 = 2;

	public static final String fileSeparator = File.separator;
	protected String dir;
	protected String suffix;
	protected long maxSize;
	protected long maxAge;
	protected File storageRoot;

	public final void trimCache() {
		if (!TextUtils.isEmpty(dir)) {
			final File dirFile = new File(dir);
			if (dirFile.exists() && dirFile.isDirectory()) {
				final File[] files = dirFile.listFiles();
				final long now = System.currentTimeMillis();
				if (files != null) {
					for (final File file : files) {
						// Age comes from lastModified, which validation resets on success.
						if (file != null && now - file.lastModified() > maxAge) {
							file.delete();
						}
					}
				}

				long availableSize = TadUtil.getAvailableStorage(storageRoot);
				// A negative reading counts as unlimited space, so only the cache size can force
				// deletion.
				if (availableSize < 0L) {
					availableSize = Long.MAX_VALUE;
				}

				long cacheSize = getCacheSize();
				SLog.d(TAG, "availableSize: " + availableSize + " cacheSize: " + cacheSize);
				if (cacheSize <= maxSize && availableSize >= maxSize) {
					return;
				}

				// Deletes in FileSorter order until both limits hold. For example, with maxSize 10
				// MB, a 12 MB cache and 20 MB free, deleting a 3 MB file leaves 9 MB in the cache
				// and the loop stops.
				final File[] sorted = listSortedFiles();
				if (sorted != null) {
					for (final File file : sorted) {
						if (file != null) {
							SLog.d(TAG, "file deleted: " + file.getName());
							final long length = file.length();
							cacheSize -= length;
							file.delete();
							// the freed bytes are free space again; unlimited space stays unlimited
							if (availableSize != Long.MAX_VALUE) {
								availableSize += length;
							}
						}

						if (cacheSize <= maxSize && availableSize >= maxSize) {
							break;
						}
					}
				}
			}
		}
	}

	public final String extractMd5(String url) {
		String md5 = null;
		if (!TextUtils.isEmpty(url)) {
			final String md5Key = "?" + "md5" + "=";
			int index = url.indexOf(md5Key);
			if (index < 0) {
				index = url.indexOf("&md5=");
			}
			if (index > 0) {
				// The digest runs from the key to the end of the URL, so x?a=1&md5=abc yields abc.
				// Both keys are five characters, so one offset serves either. A key at index 0 is
				// ignored.
				md5 = url.substring(index + md5Key.length());
			}
		}
		return md5;
	}

	public String getFilePath(String vid) {
		return (this.dir == null ? null : this.dir + vid + this.suffix);
	}

	protected final long getCacheSize() {
		long cacheSize = 0L;
		// dir must be non-null here; trimCache checks it before calling.
		final File cacheDir = new File(dir);
		if (cacheDir.exists()) {
			final File[] files = cacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					cacheSize += file.length();
				}
			}
		}
		return cacheSize;
	}

	protected final File[] listSortedFiles() {
		File[] sorted = null;
		final File filesDir = new File(dir);
		if (filesDir.exists()) {
			sorted = filesDir.listFiles();
			if (sorted != null) {
				FileSorter.sort(sorted);
			}
		}
		return sorted;
	}

}
