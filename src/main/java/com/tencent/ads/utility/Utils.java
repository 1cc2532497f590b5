package com.tencent.ads.utility;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collection;

public class Utils {
	public static Context CONTEXT;

	public static void initParams(Context context) {
		CONTEXT = context.getApplicationContext();
	}

	public static boolean isNumeric(String value) {
		return value != null && value.matches("-?\\d+");
	}

	public static int toInt(String value, int def) {
		return isNumeric(value) ? Integer.parseInt(value) : def;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** The hex MD5 of the file's contents, or null when it can't be read. */
	public static String toMd5(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		} finally {
			AdNetUtils.close(in);
		}
	}

	public static boolean isHttpUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** The folder of the cached banner images, ending in a separator; null before start. */
	public static String getBannerDir() {
		return CONTEXT == null ? null
				: CONTEXT.getFilesDir().getAbsolutePath() + File.separator + "tad_cache" + File.separator + "banner"
						+ File.separator;
	}

	/** The check for H5 ads from before the strategy rules: WebView from API 11 on. */
	public static boolean isH5SupportedOld() {
		return Build.VERSION.SDK_INT >= 11;
	}
}
