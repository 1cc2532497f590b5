package com.tencent.ads.service;

import android.graphics.Bitmap;

/** An image to fetch, and who hears it arrive (a null bitmap when it could not be had). */
public class ImageLoad {
	private final String url;
	/**
	 * Not final, and read only when the fetch ends, so a listener set after loadImage may still be
	 * heard.
	 */
	private LoadListener listener;

	public interface LoadListener {
		void onReceived(Bitmap bitmap);
	}

	public ImageLoad(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setLoadListener(LoadListener listener) {
		this.listener = listener;
	}

	public LoadListener getLoadListener() {
		return listener;
	}
}
