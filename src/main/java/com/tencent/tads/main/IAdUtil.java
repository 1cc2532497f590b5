package com.tencent.tads.main;

/**
 * The SDK's services for the host app, as AdManager.getAdUtil hands them on.
 */
public interface IAdUtil {
	void addReportItem(int loid, int error);

	void startTadManager();

	/** Hears the play url that a vid resolves to; the url is null when it can't be had. */
	interface VideoUrlCallback {
		void onVideoUrl(String vid, String url);
	}
}
