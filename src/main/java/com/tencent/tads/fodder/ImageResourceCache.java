/*
 * Caches splash images and banners as files named by the MD5 of their URL plus .pic. Splash images
 * go under the TadCache image directory and banners under a separate banner directory.
 * prefetchImages collects distinct HTTP image and banner URLs from orders and queues an image-type
 * FodderDownloader for each one missing on disk; that downloader writes through saveStream.
 * Readers then decode the file, read only its dimensions, or validate it against an md5 parameter
 * in the URL, where a mismatch deletes the file.
 */
package com.tencent.tads.fodder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.ads.utility.AdNetUtils;
import com.tencent.ads.utility.BitmapUtil;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.cache.TadCache;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadConfigManager;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageResourceCache extends ResourceCache {

	private static final ImageResourceCache instance = new ImageResourceCache();

	public static ImageResourceCache getInstance() {
		return instance;
	}

	protected String bannerDir;

	private ImageResourceCache() {
		this.suffix = ".pic";
		// The limit is 10 MB, and free space is measured on the data partition; maxAge is
		// converted from days just as in the H5 cache.
		this.maxSize = 10L * 1024 * 1024;
		this.dir = TadCache.getImageDir();
		this.bannerDir = Utils.getBannerDir();
		this.storageRoot = Environment.getDataDirectory();
		this.maxAge = TadConfigManager.getInstance().getCacheExpireDays();
		this.maxAge *= 24L * 60 * 60 * 1000;
		if (this.maxAge <= 0L) {
			this.maxAge = 7L * 24 * 60 * 60 * 1000;
		}
	}

	public void prefetchImages(ArrayList<TadOrder> orders) {
		if (!TadUtil.isEmpty(orders)) {
			final ArrayList<String> images = new ArrayList<String>();
			final ArrayList<String> banners = new ArrayList<String>();
			for (TadOrder order : orders) {
				if (TadUtil.isHttpUrl(order.resourceUrl0)
						&& !images.contains(order.resourceUrl0)) {
					images.add(order.resourceUrl0);
				}

				if (TadUtil.isHttpUrl(order.bannerUrl)
						&& !banners.contains(order.bannerUrl)) {
					banners.add(order.bannerUrl);
				}
			}

			// Shared by both loops, so each iteration overwrites it before use.
			String savePath = null;
			if (!TadUtil.isEmpty(images)) {
				for (String url : images) {
					if (Utils.isHttpUrl(url)) {
						savePath = this.getImagePath(url);
						if (!TextUtils.isEmpty(savePath)
								&& !TadUtil.fileExists(savePath)) {
							TaskExecutor.getInstance().execute(
									new FodderDownloader(url, savePath,
											ResourceCache.TYPE_IMAGE));
						}
					}
				}
			}

			if (!TadUtil.isEmpty(banners)) {
				for (String url : banners) {
					if (Utils.isHttpUrl(url)) {
						savePath = this.getBannerPath(url);
						// getBannerPath returns an empty string, not null, when bannerDir is
						// unset, and this check then skips the URL.
						if (!TextUtils.isEmpty(savePath)
								&& !TadUtil.fileExists(savePath)) {
							TaskExecutor.getInstance().execute(
									new FodderDownloader(url, savePath,
											ResourceCache.TYPE_IMAGE));
						}
					}
				}
			}
		}
	}

	public Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		// Returns null when the image dir is unset; otherwise it decodes whatever is at the cached
		// path.
		String filePath = getImagePath(url);
		if (filePath != null) {
			bitmap = BitmapUtil.decodeFile(filePath);
		}
		return bitmap;
	}

	public BitmapFactory.Options getImageOptions(String url) {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		final String filePath = getImagePath(url);
		if (filePath != null) {
			final File file = new File(filePath);
			if (file.exists()) {
				try {
					opt.inSampleSize = 1;
					// inJustDecodeBounds fills the size and mime fields without allocating pixels;
					// for a missing file the options come back with those fields unset.
					opt.inJustDecodeBounds = true;
					opt.inDither = false;
					BitmapFactory.decodeFile(filePath, opt);
				} catch (OutOfMemoryError oe) {
					oe.printStackTrace();
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				}
			}
		}
		return opt;
	}

	public void saveStream(InputStream in, String savePath) {
		if (!TextUtils.isEmpty(savePath)) {
			File tmpFile = new File(savePath);
			// An existing file is kept as is, and the stream is not consumed.
			if (!tmpFile.exists()) {
				File saveFolder = tmpFile.getParentFile();
				if (!saveFolder.exists()) {
					saveFolder.mkdirs();
				}

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(tmpFile);
					final byte[] read = new byte[16 * 1024];
					int len = 0;
					while ((len = in.read(read)) != -1) {
						out.write(read, 0, len);
					}
					out.flush();
					SLog.d("TadImageManager", "saveInputStreamToFile for image: " + savePath);
				} catch (Exception e) {
					// A failed copy deletes the partial file, so a later prefetch sees it missing
					// and downloads again.
					if (tmpFile != null) {
						tmpFile.delete();
					}
				} finally {
					AdNetUtils.close(out);
					// The caller's stream is closed here after a copy attempt.
					AdNetUtils.close(in);
				}
			}
		}
	}

	public boolean validateImage(String url) {
		String filePath = getImagePath(url);
		return validateFile(url, filePath);
	}

	public boolean validateFile(String url, String filePath) {
		boolean pass = true;
		final String md5 = extractMd5(url);
		// Without an md5 parameter in the URL, the file passes unchecked, even if it does not
		// exist.
		if (md5 != null) {
			final File tmpFile = new File(filePath);
			final String fileMD5 = TadUtil.getFileMd5(tmpFile);
			if (null != md5 && null != fileMD5 && md5.equalsIgnoreCase(fileMD5)) {
				SLog.d("TadImageManager", "validate image succeed for img: " + url);
				// Touching a verified file resets its age for trimCache.
				tmpFile.setLastModified(System.currentTimeMillis());
			} else {
				tmpFile.delete();
				SLog.d("TadImageManager", "validate image failed for img: " + url);
				pass = false;
			}
		}
		return pass;
	}

	public String getImagePath(String url) {
		return this.dir == null ? null : this.dir + TadUtil.toMd5(url) + this.suffix;
	}

	public String getBannerPath(String url) {
		return TextUtils.isEmpty(this.bannerDir) ? "" : this.bannerDir + TadUtil.toMd5(url) + this.suffix;
	}
}
