package com.tencent.ads.service;

import android.provider.Settings;

import com.tencent.ads.utility.Utils;

/** The user's session as the SDK's requests carry it: the login cookie and the uin. */
public class ServiceConfig {
	private static ServiceConfig instance;
	/**
	 * Volatile: set by the host and read from other threads without a lock.
	 */
	private volatile String cookie;
	private volatile String uin;
	private volatile boolean enabled;
	private volatile String pu = "0";

	public static synchronized ServiceConfig getInstance() {
		if (instance == null) {
			instance = new ServiceConfig();
		}
		return instance;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getLoginCookie() {
		return cookie;
	}

	/** The ad service is switched on (by a cookie ping's link). */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUin() {
		return uin;
	}

	/** Whether the user pays (a VIP): the host tells; "0" until then. */
	public String getPu() {
		return pu;
	}

	/** The device's id for the ad servers: the app's Android id. */
	public String getGuid() {
		// Read afresh on each call; needs Utils.initParams to have run, as Utils.CONTEXT is null
		// before.
		return Settings.Secure.getString(Utils.CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void setUin(String uin) {
		this.uin = uin;
	}
}
