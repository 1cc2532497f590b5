package com.tencent.ads.data;

/** One ad of a live response: its oid (1 is "no ad") and its link. */
public class AdItem {
	private long oid;
	private ReportItem link;

	public long getId() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	public ReportItem getLink() {
		return link;
	}

	public void setLink(ReportItem link) {
		this.link = link;
	}
}
