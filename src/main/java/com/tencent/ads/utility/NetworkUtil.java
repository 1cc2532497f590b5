package com.tencent.ads.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/** The active network: "wifi", "wwan", or "none" when there is none. */
	public static String getNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) Utils.CONTEXT
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "wwan";
	}

	/** The kind of network the reports name: as getNetworkInfo. */
	public static String getNetworkType() {
		return getNetworkInfo();
	}

	/** The platform the ad requests name: the TV app's or the phone app's. */
	public static String getPlatform() {
		return AdSetting.getApp() == AdSetting.APP.TV ? "atv" : "android";
	}
}
