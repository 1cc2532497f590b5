package com.tencent.tads.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.tencent.ads.service.ErrorReporter;
import com.tencent.ads.utility.AdNetUtils;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.service.AppUserInfo;
import com.tencent.tads.service.TadStoreManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TadUtil {
	public static Context CONTEXT;
	public static int sWidth;
	public static int sHeight;
	public static float sDensity;

	/** Sets up the shared context, the store and the screen's metrics that the SDK's parts read. */
	public static void initParams(Context context) {
		Utils.initParams(context);
		// CONTEXT comes from Utils, so both share one context.
		CONTEXT = Utils.CONTEXT;
		TadStoreManager.getInstance().init(CONTEXT);
		// Screen pixels and density as they are at init.
		DisplayMetrics metrics = CONTEXT.getResources().getDisplayMetrics();
		sWidth = metrics.widthPixels;
		sHeight = metrics.heightPixels;
		sDensity = metrics.density;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNumeric(String value) {
		return Utils.isNumeric(value);
	}

	public static boolean isHttpUrl(String url) {
		return Utils.isHttpUrl(url);
	}

	public static boolean isEqual(String a, String b) {
		// Two nulls are equal; null and a string are not.
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEqualIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** The hex MD5 of the text's UTF-8 bytes; it names cached files. */
	public static String toMd5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// String.valueOf hashes a null text as "null" instead of failing.
			for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"))) {
				// Two hex digits per byte: 16 bytes give 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// null when MD5 or UTF-8 is unavailable.
			return null;
		}
	}

	public static String getFileMd5(File file) {
		return Utils.toMd5(file);
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** The free bytes under root, or -1 when that can't be told. */
	public static long getAvailableStorage(File root) {
		// -1 for a null or missing root, so callers can tell unknown from zero free bytes.
		return root == null || !root.exists() ? -1L : root.getUsableSpace();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/** Today as the splash cache and rotation keys name days: yyyy-MM-dd. */
	public static String getCurrentDate() {
		// A new format on each call, since SimpleDateFormat isn't thread-safe; Locale.US keeps
		// ASCII digits.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * The client's parameters for the ad servers. The servers' own cipher isn't known here: the
	 * query goes Base64 encoded (URL safe).
	 */
	public static String getEncryptedParams() {
		return encode(buildParams());
	}

	/** The client's parameters with the request's load id, as getEncryptedParams encodes them. */
	public static String buildEncryptedQuery(String loadId) {
		return encode(buildParams().appendQueryParameter("loadid", loadId));
	}

	/** The client's parameters with the user key (none when it is null), as getEncryptedParams encodes them. */
	public static String getUserData(String userKey) {
		Uri.Builder params = buildParams();
		// A null key leaves the parameter out rather than sending an empty value.
		return encode(userKey == null ? params : params.appendQueryParameter("userkey", userKey));
	}

	/** The url with the client's parameters as its data parameter. */
	public static String appendDataParam(String url) {
		try {
			// URL-safe Base64 can still end in '=' padding, hence the URL encoding; the url must
			// already hold a query for '&' to fit.
			return url + "&data=" + URLEncoder.encode(getEncryptedParams(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	private static Uri.Builder buildParams() {
		// The parameter order is fixed, and the encoded query keeps it.
		return new Uri.Builder().appendQueryParameter("chid", AdSetting.getChid())
				.appendQueryParameter("appversion", AppVersionInfo.APP_VERSION)
				.appendQueryParameter("pf", NetworkUtil.getPlatform())
				.appendQueryParameter("network", getCachedIdentifier())
				.appendQueryParameter("model", Build.MODEL)
				.appendQueryParameter("osv", Build.VERSION.RELEASE);
	}

	private static String encode(Uri.Builder params) {
		String query = params.build().getEncodedQuery();
		// URL_SAFE uses - and _ instead of + and /; NO_WRAP keeps the result on one line. getBytes
		// uses the platform charset, UTF-8 on Android.
		return Base64.encodeToString(query.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	public static String getQq() {
		return AppUserInfo.getInstance().getQq();
	}

	/** The network the requests go over: "wifi", "wwan", or "none". */
	public static String getCachedIdentifier() {
		return NetworkUtil.getNetworkInfo();
	}

	public static boolean isWifiConnected() {
		return "wifi".equals(getCachedIdentifier());
	}

	public static boolean isTablet() {
		// LARGE and XLARGE screens count as tablets. initParams must run first, since CONTEXT is
		// read here.
		int size = CONTEXT.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Reports a failure that the SDK got over but should not have met. */
	public static void unignoreableException(String message, Throwable t) {
		ErrorReporter.reportException(t, message);
	}

	/** Runs the task on the main thread after the delay. */
	public static void postDelayed(Runnable task, long delayMs) {
		// Each call makes its own handler on the main looper, so a posted task can't be removed
		// later.
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
	}

	/**
	 * Resolves the vid to its play url at the config's media server, off the main thread; the
	 * server answers the url as plain text.
	 */
	public static void fetchVideoUrl(final String vid, final IAdUtil.VideoUrlCallback callback) {
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String url = null;
				try {
					InputStream in = AdNetUtils.openStream(AdConfig.getInstance().getMediaHls() + "vid="
							+ URLEncoder.encode(vid, "UTF-8"));
					// Trimmed so a trailing newline doesn't fail the http check; a null stream
					// counts as no answer.
					url = in == null ? null : AdNetUtils.readStream(in).trim();
				} catch (IOException e) {
					url = null;
				}
				// The callback runs on the executor's thread and gets null for anything that isn't
				// an http url.
				callback.onVideoUrl(vid, isHttpUrl(url) ? url : null);
			}
		});
	}
}
