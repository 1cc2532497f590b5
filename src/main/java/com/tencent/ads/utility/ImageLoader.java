package com.tencent.ads.utility;

import android.graphics.Bitmap;

import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Fetches the live ads' materials into the app's cache, one file a url, and reads them. */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	/**
	 * The url's material on this device, fetched if it isn't yet; null when it can't be had or
	 * its md5 (when given) doesn't match.
	 */
	public static synchronized File getMaterialFile(String url, String md5) {
		if (!Utils.isHttpUrl(url)) {
			return null;
		}
		// One file a url, named by the url's MD5.
		File file = new File(Utils.CONTEXT.getCacheDir(), "ad_material" + File.separator + TadUtil.toMd5(url));
		if (!file.exists() && !fetch(url, file)) {
			return null;
		}
		// A file cached before is checked too, and deleted on a mismatch so the next call fetches
		// it afresh.
		if (md5 != null && !md5.equalsIgnoreCase(Utils.toMd5(file))) {
			SLog.w(TAG, "md5 mismatch: " + url);
			file.delete();
			return null;
		}
		// Marks it just used, so FileSorter's least-recent-first order trims it later.
		file.setLastModified(System.currentTimeMillis());
		return file;
	}

	private static boolean fetch(String url, File file) {
		File part = new File(file.getPath() + ".part");
		InputStream in = AdNetUtils.openStream(url);
		FileOutputStream out = null;
		try {
			if (in == null) {
				return false;
			}
			file.getParentFile().mkdirs();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.close();
			return part.renameTo(file);
		} catch (Exception e) {
			SLog.e(TAG, e);
			part.delete();
			return false;
		} finally {
			AdNetUtils.close(in);
			AdNetUtils.close(out);
		}
	}

	/** The image of the url, else of its other url; null when neither can be had. */
	public static Bitmap loadBitmap(String url, String extraUrl) {
		// Images are taken without an md5 check.
		Bitmap bitmap = decode(getMaterialFile(url, null));
		return bitmap != null ? bitmap : decode(getMaterialFile(extraUrl, null));
	}

	private static Bitmap decode(File file) {
		return file == null ? null : BitmapUtil.decodeFile(file.getPath());
	}
}
