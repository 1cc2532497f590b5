package com.tencent.ads.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.tencent.ads.data.AdTypes;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
	/**
	 * Null until initParams; most helpers here need it.
	 */
	public static Context CONTEXT;
	/**
	 * Width in pixels and density, set here only by initParams; 0 before it.
	 */
	public static int sWidth;
	public static float sDensity;

	public static void initParams(Context context) {
		// The application's context, so a passed activity isn't held.
		CONTEXT = context.getApplicationContext();
		DisplayMetrics metrics = CONTEXT.getResources().getDisplayMetrics();
		sWidth = metrics.widthPixels;
		sDensity = metrics.density;
	}

	/** The value of a 1080-wide design at the base width: 68 at 720 gives 45. */
	public static int getValueRelativeTo1080P(int base, int value) {
		// Multiplies before dividing, so small values aren't cut to 0 first; the result rounds
		// down.
		return value * base / 1080;
	}

	/** The left and right margin of a TV's title-safe area: 5 % of the screen's width. */
	public static int getHorizontalSafeMargin(int screenWidth) {
		// 1920 gives 96.
		return screenWidth / 20;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		// At least one pixel each way, since createScaledBitmap refuses zero.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/** Unpacks the zip into the folder; an entry that would leave the folder is refused. */
	public static void unZipFile(String zipPath, File destDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			// The trailing separator keeps a sibling such as dest2 from passing as inside dest.
			String root = destDir.getCanonicalPath() + File.separator;
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(destDir, entry.getName());
				// Canonical paths resolve .. and links, so an entry like ../x is caught; entries
				// before it are already written.
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException("zip entry outside its folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// read gives only the current entry's bytes, ending at its end.
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
				} finally {
					AdNetUtils.close(out);
				}
			}
		} finally {
			AdNetUtils.close(in);
		}
	}

	public static int dip2px(float dp) {
		// Rounds to the nearest: 3 dp at density 1.5 is 4.5, giving 5; 0 before initParams.
		return (int) (dp * sDensity + 0.5f);
	}

	/** The bottom and top margin of a TV's title-safe area: 5 % of a 16:9 screen's height. */
	public static int getVerticalSafeMargin(int screenWidth) {
		// The height is taken from the width as 16:9: 1920 gives 1080, then 54.
		return screenWidth * 9 / 16 / 20;
	}

	/** The client's user data for the page's user key, as TadUtil.getUserData encodes it. */
	public static String getUserData(String userKey) {
		return TadUtil.getUserData(userKey);
	}

	/**
	 * An in-app page shows only web pages: any other url (an app's scheme, say) is intercepted and
	 * the page shows its intercept error instead.
	 */
	public static boolean isIntercepted(String url) {
		return !isHttpUrl(url);
	}

	/** The value of the key in the link's query (or in a bare query), or null. */
	public static String getValueFromLink(String link, String key) {
		if (link == null || key == null) {
			return null;
		}
		// Everything after the first ?; with none, the whole string is the query.
		String query = link.indexOf('?') >= 0 ? link.substring(link.indexOf('?') + 1) : link;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 skips pairs without = or with an empty name; the first match wins.
			if (eq > 0 && key.equals(pair.substring(0, eq))) {
				try {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					// A value that isn't valid percent-encoding is given raw.
					return pair.substring(eq + 1);
				}
			}
		}
		return null;
	}

	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The app's folder on the external storage, ending in a separator. */
	public static String getExternalStoragePath() {
		File dir = CONTEXT.getExternalFilesDir(null);
		// Falls back to the internal files folder when external storage isn't available.
		return (dir == null ? CONTEXT.getFilesDir() : dir).getAbsolutePath() + File.separator;
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void deleteFile(File file) {
		// Null for a plain file, which is deleted at once; children go first, as a folder must be
		// empty to delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			return false;
		}
	}

	/** Starts the app's launcher activity, when the app is there. */
	public static void startApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public static boolean isNumeric(String value) {
		// An optional minus and digits only: no plus, spaces or decimals.
		return value != null && value.matches("-?\\d+");
	}

	public static int toInt(String value, int def) {
		// Only digits reach parseInt, but one past int's range, such as 2147483648, still throws.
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
				// Two lowercase hex digits a byte, 32 in all.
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

	/** The name of a live ad type: 9 the super corner, 10 to 13 the widget ads' kinds. */
	public static String getAdType(int adType) {
		switch (adType) {
		case 9:
			return AdTypes.TSJ;
		case 10:
			return AdTypes.LOADING;
		case 11:
			return AdTypes.PATCH;
		case 12:
			return AdTypes.OVER;
		case 13:
			return AdTypes.PAUSE;
		default:
			// Other types are named by their number: 7 gives "7".
			return String.valueOf(adType);
		}
	}

	/** The check for H5 ads from before the strategy rules: WebView from API 11 on. */
	public static boolean isH5SupportedOld() {
		return Build.VERSION.SDK_INT >= 11;
	}
}
