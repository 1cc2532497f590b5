package com.tencent.ads.data;

/** A live ad response: its ads and what the monitoring records of it. */
public class MediaResponse {
	private AdItem[] items = new AdItem[0];
	private String type;
	private String mediaId;
	private String duration;
	private int status;
	private String lview;
	private String reportInfo;

	public AdItem[] getItems() {
		return items;
	}

	public void setItems(AdItem[] items) {
		this.items = items == null ? new AdItem[0] : items;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLview() {
		return lview;
	}

	public void setLview(String lview) {
		this.lview = lview;
	}

	public String getReportInfo() {
		return reportInfo;
	}

	public void setReportInfo(String reportInfo) {
		this.reportInfo = reportInfo;
	}
}
