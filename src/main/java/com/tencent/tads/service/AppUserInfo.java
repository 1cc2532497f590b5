package com.tencent.tads.service;

/** The host's logged-in user, as the ad requests carry it. */
public class AppUserInfo {
	private static AppUserInfo instance;
	/**
	 * Volatile, so a user set on one thread is seen by requests built on another; null until set.
	 */
	private volatile String qq;

	public static synchronized AppUserInfo getInstance() {
		if (instance == null) {
			instance = new AppUserInfo();
		}
		return instance;
	}

	/** The host's logged-in user; the ad requests carry it as uin. */
	public void updateQQ(String qq) {
		this.qq = qq;
	}

	public String getQq() {
		return qq;
	}
}
