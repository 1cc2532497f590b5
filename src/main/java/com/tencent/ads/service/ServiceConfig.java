package com.tencent.ads.service;

/** The user's session as the SDK's requests carry it: the login cookie and the uin. */
public class ServiceConfig {
	private static ServiceConfig instance;
	private volatile String cookie;
	private volatile String uin;
	private volatile boolean enabled;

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

	public void setUin(String uin) {
		this.uin = uin;
	}
}
