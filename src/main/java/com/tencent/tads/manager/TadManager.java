package com.tencent.tads.manager;

import com.tencent.tads.service.AdConfig;

/** Where the ad requests and reports go, and their timeouts, as the served config gives them. */
public class TadManager {
	/** The config serves no timeout for wifi: the requests wait as long as the default. */
	private static final int WIFI_TIMEOUT = 30;
	private static TadManager instance;

	public static synchronized TadManager getInstance() {
		if (instance == null) {
			instance = new TadManager();
		}
		return instance;
	}

	public String getLviewUrl() {
		return AdConfig.getInstance().getLviewUrl();
	}

	/** In seconds. */
	public int getWifiTimeout() {
		// Fixed; a config refresh does not change it.
		return WIFI_TIMEOUT;
	}

	/** In seconds. */
	public int getWwanTimeout() {
		// Read from the config on each call, so a refresh applies at once.
		return AdConfig.getInstance().getWwanRequestTimeout();
	}

	/** The config serves no switch for webp materials, so they stay off. */
	public boolean isWebpFodderEnabled() {
		return false;
	}

	/** Where the batched (dp3) reports go. */
	public String getReportUrl() {
		return AdConfig.getInstance().getMonitorUrl();
	}

	public String getConfigVersion() {
		return AdConfig.getInstance().getVersion();
	}

	/** The pings' base; it ends in "?" or "&". */
	public String getBaseUrl() {
		// Callers put the query straight after this base, so its ending must be kept.
		return AdConfig.getInstance().getExposureUrl();
	}
}
