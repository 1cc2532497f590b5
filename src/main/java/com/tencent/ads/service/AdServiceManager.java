package com.tencent.ads.service;

import com.tencent.tads.service.AdConfig;

/** Readies the SDK's services where the host reaches them before (or without) AdManager.start. */
public class AdServiceManager {
	private static AdServiceManager instance;
	private boolean ready;

	public static synchronized AdServiceManager getInstance() {
		if (instance == null) {
			instance = new AdServiceManager();
		}
		return instance;
	}

	/** Loads the saved config once; the context must be set (Utils.initParams). */
	public synchronized void init() {
		// ready is set only after init returns. If init throws, the next call tries again.
		if (!ready) {
			AdConfig.getInstance().init();
			ready = true;
		}
	}
}
