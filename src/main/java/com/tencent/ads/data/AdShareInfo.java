/*
 * Holds, without changing it, what an ad's landing page shares. It is Serializable so it can be
 * passed whole.
 */
package com.tencent.ads.data;

import java.io.Serializable;

/** What an ad's landing page shares: its logo, title, description and url. */
public class AdShareInfo implements Serializable {

	/**
	 * Kept fixed so that serialized instances still read back while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private final String imageUrl;
	private final String title;
	private final String subtitle;
	private final String url;

	public AdShareInfo(String imageUrl, String title, String subtitle, String url) {
		this.imageUrl = imageUrl;
		this.title = title;
		this.subtitle = subtitle;
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getUrl() {
		return url;
	}
}
