package com.tencent.tads.utility;

import android.content.Context;

/** The host app's version, as the ad requests and reports carry it. */
public class AppVersionInfo {
	/**
	 * Read once when the class loads; any failure or a missing version name gives an empty string.
	 */
	public static String APP_VERSION = readVersion();

	private static String readVersion() {
		try {
			Context context = AppInfo.getApplication();
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}
}
