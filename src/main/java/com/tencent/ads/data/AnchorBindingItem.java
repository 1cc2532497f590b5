package com.tencent.ads.data;

import org.json.JSONObject;

/** Binds a creative of an ad to an anchor of a rule, for a time, with its exposure url. */
public class AnchorBindingItem {
	private final String ruleId;
	private final String anchorId;
	private final String creativeId;
	private final long bindingTime;
	private final String exposureUrl;

	AnchorBindingItem(JSONObject json) {
		ruleId = Json.text(json, "ruleId");
		anchorId = Json.text(json, "anchorId");
		creativeId = Json.text(json, "creativeId");
		// optLong gives 0 when the key is missing or not a number; the text fields stay null when
		// missing.
		bindingTime = json.optLong("bindingTime");
		exposureUrl = Json.text(json, "exposureUrl");
	}

	public String getRuleId() {
		return ruleId;
	}

	public String getAnchorId() {
		return anchorId;
	}

	public String getCreativeId() {
		return creativeId;
	}

	/** How long the creative shows, in ms. */
	public long getBindingTime() {
		return bindingTime;
	}

	public String getExposureUrl() {
		return exposureUrl;
	}
}
