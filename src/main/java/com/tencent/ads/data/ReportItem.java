package com.tencent.ads.data;

/** A url of an ad to ping or to open, with its kind. */
public class ReportItem {
	private final String url;
	private final int type;

	public ReportItem(String url, int type) {
		this.url = url;
		this.type = type;
	}

	public String getUrl() {
		return url;
	}
}
