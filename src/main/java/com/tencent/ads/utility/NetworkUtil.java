package com.tencent.ads.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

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

	/** The network's state as an H5 page hears it: as getNetworkInfo. */
	public static String getNetStatus(Context context) {
		return getNetworkInfo();
	}

	/** The kind of network the reports name: as getNetworkInfo. */
	public static String getNetworkType() {
		return getNetworkInfo();
	}

	/** The platform the ad requests name: the TV app's or the phone app's. */
	public static String getPlatform() {
		return AdSetting.getApp() == AdSetting.APP.TV ? "atv" : "android";
	}

	/** The device's IPv4 address on its active network, or "" when it has none. */
	public static String getIp() {
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(face.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// no network interface can be read
		}
		return "";
	}
}
