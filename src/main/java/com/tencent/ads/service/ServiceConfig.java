package com.tencent.ads.service;

/** The user's session as the SDK's requests carry it: the login cookie and the uin. */
public class ServiceConfig {
	private static ServiceConfig instance;
	private volatile String cookie;
	private volatile String uin;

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

	public void setUin(String uin) {
		this.uin = uin;
	}
}
