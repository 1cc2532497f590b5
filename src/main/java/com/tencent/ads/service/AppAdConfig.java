package com.tencent.ads.service;

import com.tencent.tads.main.IAdConfig;

/** The host app's settings for the SDK. */
public class AppAdConfig implements IAdConfig {
	private static AppAdConfig instance;
	private boolean useMma = true;
	private boolean supportRichMedia = true;
	private boolean enableH5 = true;

	public static synchronized AppAdConfig getInstance() {
		if (instance == null) {
			instance = new AppAdConfig();
		}
		return instance;
	}

	public boolean isUseMma() {
		return useMma;
	}

	public boolean isSupportRichMedia() {
		return supportRichMedia;
	}

	public boolean isEnableH5() {
		return enableH5;
	}
}
