package com.tencent.ads.plugin;

import com.tencent.ads.data.AdTickerInfo;

/** What a rich media (H5) ad's page can ask of the ad view that shows it. */
public interface RichMediaAdView {
	float getVideoPlayedProgress();

	void getUrlsForVids(String[] vids, String format);

	/**
	 * MraidAdView calls this with true each time the page finishes loading.
	 */
	void onRichMediaPageLoaded(boolean isLoaded);

	void pause();

	void resume();

	int getPlayedPosition();

	void seekVideo(int position);

	AdTickerInfo getTickerInfo();

	boolean isFullScreen();

	void richMediaClickPing();

	void richMediaViewPing();

	void onH5StageReady();

	/**
	 * The index is the viewable id the page passes.
	 */
	void setObjectViewable(int index, boolean viewable);

	void viewMore(String url);

	String getParams();

	String getUserKey();

	void cancelSplashAdCountdown();

	void removeRichAd();

	void onH5SkipAd();
}
