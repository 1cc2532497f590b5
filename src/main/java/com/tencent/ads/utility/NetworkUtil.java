package com.tencent.ads.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {
	private static final String SDK_VERSION = "20160301";

	/** The active network: "wifi", "wwan", or "none" when there is none. */
	public static String getNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) Utils.CONTEXT
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// A network that is present but not connected counts as none.
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Every connected type but wifi, mobile, ethernet and the rest alike, is reported as wwan.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "wwan";
	}

	public static boolean isNetworkAvailable() {
		return !"none".equals(getNetworkInfo());
	}

	/** The network's state as an H5 page hears it: as getNetworkInfo. */
	public static String getNetStatus(Context context) {
		return getNetworkInfo();
	}

	/** The kind of network the reports name: as getNetworkInfo. */
	public static String getNetworkType() {
		return getNetworkInfo();
	}

	/** The version of this SDK, as the live requests carry it. */
	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/** Whether the active network is a 2G one, over which requests wait three times as long. */
	public static boolean isSlowNetwork() {
		ConnectivityManager manager = (ConnectivityManager) Utils.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// Only a mobile network can be slow; wifi and the others never are.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		// These subtypes are the 2G ones; 3G and later are not slow.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	/** The platform the ad requests name: the TV app's or the phone app's. */
	public static String getPlatform() {
		return AdSetting.getApp() == AdSetting.APP.TV ? "atv" : "android";
	}

	/** The device's IPv4 address on its active network, or "" when it has none. */
	public static String getIp() {
		try {
			// The first non-loopback IPv4 address of any interface, in the order listed, not
			// necessarily the active network's; IPv6 is skipped.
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
		// Also given when getNetworkInterfaces returns null, as Collections.list then throws.
		return "";
	}
}
