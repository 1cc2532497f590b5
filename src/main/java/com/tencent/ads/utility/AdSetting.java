package com.tencent.ads.utility;

import java.util.Arrays;
import java.util.List;

/**
 * The host app's chid and the kind of app it makes of the SDK. The chids that the built-in
 * strategy gives the TV info feature (112, 913, 527, 502) run as TV; any other as the phone app.
 */
public class AdSetting {
	public enum APP {
		PHONE, TV
	}

	/** The TV domain; the TV hosts are built on it. */
	public static String CLIENT_DOMAIN = "";

	private static final List<String> TV_CHIDS = Arrays.asList("112", "913", "527", "502");
	private static String chid = "";
	private static APP app = APP.PHONE;

	public static void initAdSetting(String value) {
		chid = value;
		// A null or unknown chid makes the phone app.
		app = TV_CHIDS.contains(value) ? APP.TV : APP.PHONE;
	}

	public static APP getApp() {
		return app;
	}

	public static String getChid() {
		return chid;
	}

	/**
	 * The same value as getChid.
	 */
	public static String getChidValue() {
		return chid;
	}

	/** The TV app can't reach its servers without a domain. */
	public static boolean needDomain() {
		// The phone app needs no domain.
		return app == APP.TV;
	}
}
