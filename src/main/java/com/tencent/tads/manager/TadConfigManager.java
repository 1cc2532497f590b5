package com.tencent.tads.manager;

import com.tencent.tads.service.AdConfig;

/** The material caches' settings, as the served config gives them. */
public class TadConfigManager {
	private static TadConfigManager instance;

	/**
	 * Synchronized so that concurrent first calls all get the same instance.
	 */
	public static synchronized TadConfigManager getInstance() {
		if (instance == null) {
			instance = new TadConfigManager();
		}
		return instance;
	}

	/** How many days a cached material is kept. */
	public int getCacheExpireDays() {
		// Read again from AdConfig on each call, so a config refresh shows here at once.
		return AdConfig.getInstance().getCacheExpiredDays();
	}
}
