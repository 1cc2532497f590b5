package com.tencent.tads.main;

/** An ad handed to the host to show on its own (splash, exit). */
public interface ITadWrapper {
	boolean isEmpty();

	String getId();

	int getTimelife();

	String getBannerPath();

	int getBannerTimelife();

	int getOpenSchemeType();

	String getOpenSchemeData();

	/** The host calls it once the ad is on screen; it sends the exposure reports. */
	void onPageShown();
}
