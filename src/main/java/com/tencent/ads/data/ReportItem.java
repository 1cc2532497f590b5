package com.tencent.ads.data;

/** A url of an ad to ping or to open, with its kind, and whether it was reported. */
public class ReportItem {
	private final String url;
	private final int type;
	/**
	 * This is volatile so a flag set on one thread is seen on others. It starts false.
	 */
	private volatile boolean reported;

	public ReportItem(String url, int type) {
		this.url = url;
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}

	public boolean isReported() {
		return reported;
	}
}
