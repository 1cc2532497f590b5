package com.tencent.ads.service;

import com.tencent.tads.main.SLog;

/** The landing page's quality: how long it took from the start of its load to its close. */
public class AdQuality {
	private long loadStart;

	public void onLoadStart() {
		loadStart = System.currentTimeMillis();
	}

	public void onClose() {
		// If onLoadStart never ran, loadStart is 0 and the logged time is the whole clock value.
		SLog.d("AdQuality", "landing page stayed " + (System.currentTimeMillis() - loadStart) + " ms");
	}
}
