package com.tencent.ads.data;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One ad of a live response (oid 1 is "no ad"): its kind and title, its images (and a second url
 * for each), its corner creatives and their anchor bindings, and its reports.
 */
public class AdItem {
	private final long oid;
	private final String type;
	private final String title;
	private final ReportItem link;
	private final long expiredTime;
	private final String reportUrl;
	private final String pingParams;
	private final String playId;
	private final String playTime;
	private final String extra;
	private final ArrayList<String> imageUrls;
	private final ArrayList<String> extraUrls;
	private final ReportItem exposureReport;
	private final ReportItem[] externalExposureReports;
	private final ReportItem[] mmaReports;
	private final CreativeItem[] creativeItems;
	private final AnchorBindingItem[] anchorBindingItems;
	private ReportItem reportItem;
	/**
	 * Volatile: state and images are set by loaders off the main thread and read on it.
	 */
	private volatile int state;
	private volatile Bitmap image;
	private volatile Bitmap miniImage;

	/**
	 * Package-private: built only within com.tencent.ads.data, from one item of the response's
	 * "items".
	 */
	AdItem(JSONObject json) {
		// optLong gives 0 when "oid" is missing or not a number.
		oid = json.optLong("oid");
		type = Json.text(json, "type");
		title = Json.text(json, "title");
		String linkUrl = Json.text(json, "link");
		// Null when there is no link, unlike the exposure report below.
		link = linkUrl == null ? null : new ReportItem(linkUrl, 0);
		// 0 when missing, which getExpiredTime reads as never ending.
		expiredTime = json.optLong("expiredTime");
		reportUrl = Json.text(json, "reportUrl");
		pingParams = Json.text(json, "pingParams");
		playId = Json.text(json, "playId");
		playTime = Json.text(json, "playTime");
		extra = Json.text(json, "extra");
		imageUrls = Json.texts(json, "images");
		extraUrls = Json.texts(json, "extraImages");
		// Always an object, even with a null url when "exposure" is missing.
		exposureReport = new ReportItem(Json.text(json, "exposure"), 0);
		externalExposureReports = Json.reports(json, "externalExposures");
		mmaReports = Json.reports(json, "mma");
		JSONObject[] creatives = Json.objects(json, "creatives");
		// One CreativeItem per entry of "creatives", in the served order.
		creativeItems = new CreativeItem[creatives.length];
		for (int i = 0; i < creatives.length; i++) {
			creativeItems[i] = new CreativeItem(creatives[i]);
		}
		JSONObject[] bindings = Json.objects(json, "bindings");
		anchorBindingItems = new AnchorBindingItem[bindings.length];
		// One AnchorBindingItem per entry of "bindings", in the served order.
		for (int i = 0; i < bindings.length; i++) {
			anchorBindingItems[i] = new AnchorBindingItem(bindings[i]);
		}
	}

	public long getOid() {
		return oid;
	}

	/** One of AdTypes' widget kinds. */
	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public ReportItem getLink() {
		return link;
	}

	/** When the ad ends, in epoch seconds; 0 never. */
	public long getExpiredTime() {
		return expiredTime;
	}

	/** The query of its inner corner ping. */
	public String getReportUrl() {
		return reportUrl;
	}

	/** The query of its inner widget ping. */
	public String getPingParams() {
		return pingParams;
	}

	public String getPlayId() {
		return playId;
	}

	public String getPlayTime() {
		return playTime;
	}

	public String getExtra() {
		return extra;
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	/** The other url of each image url, at the same place. */
	public ArrayList<String> getExtraUrls() {
		return extraUrls;
	}

	public ReportItem getExposureReport() {
		return exposureReport;
	}

	public ReportItem[] getExternalExposureReports() {
		return externalExposureReports;
	}

	public ReportItem[] getMmaReports() {
		return mmaReports;
	}

	public CreativeItem[] getCreativeItems() {
		return creativeItems;
	}

	public AnchorBindingItem[] getAnchorBindingItems() {
		return anchorBindingItems;
	}

	public void setReportItem(ReportItem reportItem) {
		this.reportItem = reportItem;
	}

	public ReportItem getReportItem() {
		return reportItem;
	}

	/** 1 once a widget manager holds it. */
	public void setState(int state) {
		this.state = state;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setMiniImage(Bitmap miniImage) {
		this.miniImage = miniImage;
	}

	public Bitmap getMiniImage() {
		return miniImage;
	}
}
