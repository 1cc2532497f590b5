/*
 * Holds one corner ad's settings and play state, filled through setters and read by the corner
 * views and tasks. Its window is derived: the start is the anchor's start time plus the delay; the
 * end is the offset when positive, otherwise the start plus the binding time, or plus the
 * creative's duration when there is no binding time. StopLayoutTask and SuperCornerAdListener
 * reset state, displayed and the view link when they take a view away.
 */
package com.tencent.ads.view.wsj;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AnchorRuleItem;
import com.tencent.ads.data.CreativeItem;
import com.tencent.ads.data.ReportItem;

import java.util.Arrays;
import java.util.List;

/**
 * One corner ad to play: its ad, anchor and creative, its window on the main video (ms: from the
 * anchor's start, after its delay, to the rule's end or for its binding time), its place, and
 * whether it is shown and pinged.
 */
class PlayInfo {
	private AdItem adItem;
	private String ruleType;
	private AnchorRuleItem.Anchor anchor;
	private long offset;
	private CreativeItem creativeItem;
	private String creativeUrl;
	private String creativeType;
	private String creativeExt;
	private long bindingTime;
	private String bindingId;
	private ReportItem reportItem;
	private String playId;
	private String playTime;
	private String extra;
	private int delay;
	private int adWidth;
	private int adHeight;
	private int adX;
	private int adY;
	private int state;
	private boolean active;
	private boolean displayed;
	private boolean pinged;
	/**
	 * The view showing this ad now, or null when none is on screen.
	 */
	private SuperCornerView superCornerView;

	void setAdItem(AdItem adItem) {
		this.adItem = adItem;
	}

	AdItem getAdItem() {
		return adItem;
	}

	void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	void setAnchor(AnchorRuleItem.Anchor anchor) {
		this.anchor = anchor;
	}

	AnchorRuleItem.Anchor getAnchor() {
		return anchor;
	}

	/** The window's end, for rules that count it back from the video's end. */
	void setOffset(long offset) {
		this.offset = offset;
	}

	void setCreativeItem(CreativeItem creativeItem) {
		this.creativeItem = creativeItem;
	}

	CreativeItem getCreativeItem() {
		return creativeItem;
	}

	void setCreativeUrl(String creativeUrl) {
		this.creativeUrl = creativeUrl;
	}

	String getCreativeUrl() {
		return creativeUrl;
	}

	void setCreativeType(String creativeType) {
		this.creativeType = creativeType;
	}

	void setCreativeExt(String creativeExt) {
		this.creativeExt = creativeExt;
	}

	void setBindingTime(long bindingTime) {
		this.bindingTime = bindingTime;
	}

	void setBindingId(String bindingId) {
		this.bindingId = bindingId;
	}

	void setReportItem(ReportItem reportItem) {
		this.reportItem = reportItem;
	}

	ReportItem getReportItem() {
		return reportItem;
	}

	void setPlayId(String playId) {
		this.playId = playId;
	}

	void setPlayTime(String playTime) {
		this.playTime = playTime;
	}

	void setExtra(String extra) {
		this.extra = extra;
	}

	void setDelay(int delay) {
		this.delay = delay;
	}

	void setAdWidth(int adWidth) {
		this.adWidth = adWidth;
	}

	void setAdHeight(int adHeight) {
		this.adHeight = adHeight;
	}

	void setAdX(int adX) {
		this.adX = adX;
	}

	void setAdY(int adY) {
		this.adY = adY;
	}

	/** 0 idle, 1 playing, 2 paused. */
	int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	boolean isActive() {
		return active;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	boolean isDisplayed() {
		return displayed;
	}

	void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	boolean isPinged() {
		return pinged;
	}

	void setPinged(boolean pinged) {
		this.pinged = pinged;
	}

	SuperCornerView getSuperCornerView() {
		return superCornerView;
	}

	void setSuperCornerView(SuperCornerView superCornerView) {
		this.superCornerView = superCornerView;
	}

	long getStartPos() {
		// Needs the anchor set, or this throws a NullPointerException; for example, an anchor
		// start of 10000 and a delay of 2000 give 12000.
		return anchor.getStartTime() + delay;
	}

	long getEndPos() {
		// A positive offset is an absolute end, not a length: an offset of 60000 ends the window
		// at 60000 whatever the start.
		if (offset > 0) {
			return offset;
		}
		// The binding time wins over the creative's duration; for example, start 12000, no offset,
		// binding 0 and a duration of 15000 give 27000, and with no creative the window has zero
		// length.
		long length = bindingTime > 0 ? bindingTime : creativeItem == null ? 0 : creativeItem.getDuration();
		return getStartPos() + length;
	}

	long getDuration() {
		// This goes negative when a positive offset lies before the start; for example, an offset
		// of 5000 with a start of 12000 gives -7000.
		return getEndPos() - getStartPos();
	}

	/** The third parties' exposure urls of the ad. */
	List<ReportItem> getExposureList() {
		// Arrays.asList gives a fixed-size list backed by the ad's array, so adding to it throws;
		// a null array or ad item throws here.
		return Arrays.asList(adItem.getExternalExposureReports());
	}

	List<ReportItem> getMmaList() {
		// The ad's MMA reports, as a fixed-size list over its array like the exposure list.
		return Arrays.asList(adItem.getMmaReports());
	}
}
