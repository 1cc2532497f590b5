package com.tencent.ads.service;

/** What is monitored of one live ad request: its id and how long it took, and what came back. */
public class AdMonitor {
	private String requestId;
	private long requestDuration;
	private String reportInfo;
	private String type;
	private long mediaId;
	private long duration;
	private String status;
	private String soid;
	private long lview;

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setRequestDuration(long requestDuration) {
		this.requestDuration = requestDuration;
	}

	public void setReportInfo(String reportInfo) {
		this.reportInfo = reportInfo;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSoid(String soid) {
		this.soid = soid;
	}

	public void setLview(long lview) {
		this.lview = lview;
	}
}
