package com.tencent.ads.data;

/** One ad of a live response. */
public class AdItem {
	private long oid;

	public long getId() {
		return oid;
	}
}
