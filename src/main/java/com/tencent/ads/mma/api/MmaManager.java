package com.tencent.ads.mma.api;

import android.content.Context;

import com.tencent.ads.utility.AdNetUtils;

import java.io.IOException;

/** Keeps the MMA monitoring config that the config server serves. */
public class MmaManager {
	private static MmaManager instance;

	public static synchronized MmaManager getInstance() {
		if (instance == null) {
			instance = new MmaManager();
		}
		return instance;
	}

	public void updateConfig(Context context, String configUrl) throws IOException {
		String config = AdNetUtils.readStream(AdNetUtils.openStream(configUrl));
		context.getSharedPreferences("com.tencent.ads.mma", Context.MODE_PRIVATE).edit()
				.putString("config", config).apply();
	}
}
