/*
 * Parses a live ad response once, in the constructor, into three arrays: ads, media widget
 * rotations and anchor rules. The constructor builds each entry from the objects under its key.
 * Every scalar getter reads the kept JSON again on each call, so a missing key gives null, or 0
 * for the status. A key whose value is a number still comes back as text from its getter, as
 * Json.text uses optString.
 */
package com.tencent.ads.data;

import org.json.JSONObject;

/**
 * A live ad response (JSON): its ads, the widget rotations of its media, the corner rules of its
 * video, and what the monitoring and pings record of it.
 */
public class MediaResponse {
	private final AdItem[] items;
	private final MediaGroup[] mediaGroups;
	private final AnchorRuleItem[] anchorRules;
	/**
	 * Kept whole so the scalar getters can read fields on demand rather than copying each one at
	 * construction.
	 */
	private final JSONObject json;

	public MediaResponse(JSONObject json) {
		this.json = json;
		// Json.objects gives a zero-length array for a missing key, so items, mediaGroups and
		// anchorRules are never null, only empty.
		JSONObject[] objects = Json.objects(json, "items");
		items = new AdItem[objects.length];
		for (int i = 0; i < objects.length; i++) {
			items[i] = new AdItem(objects[i]);
		}
		// The same local is reused for each key; the three passes do not depend on each other's
		// order.
		objects = Json.objects(json, "mediaGroups");
		mediaGroups = new MediaGroup[objects.length];
		for (int i = 0; i < objects.length; i++) {
			mediaGroups[i] = new MediaGroup(objects[i]);
		}
		objects = Json.objects(json, "anchorRules");
		anchorRules = new AnchorRuleItem[objects.length];
		for (int i = 0; i < objects.length; i++) {
			anchorRules[i] = new AnchorRuleItem(objects[i]);
		}
	}

	public AdItem[] getItems() {
		return items;
	}

	/**
	 * Returns the very array getItems returns, so a change to an element through one getter shows
	 * through the other.
	 */
	public AdItem[] getAdItems() {
		return items;
	}

	public MediaGroup[] getMediaGroups() {
		return mediaGroups;
	}

	public AnchorRuleItem[] getAnchorRules() {
		return anchorRules;
	}

	public String getType() {
		// Null both when the key is absent and when it holds JSON null; otherwise the value as
		// text, e.g. "type": 3 gives "3".
		return Json.text(json, "type");
	}

	public String getMediaId() {
		return Json.text(json, "mediaId");
	}

	public String getDuration() {
		return Json.text(json, "duration");
	}

	public int getStatus() {
		// 0 when the key is missing, so 0 cannot be told apart from an absent status.
		return json.optInt("status");
	}

	public String getLview() {
		return Json.text(json, "lview");
	}

	public String getReportInfo() {
		return Json.text(json, "reportInfo");
	}

	public String getAid() {
		return Json.text(json, "aid");
	}

	public String getVideoId() {
		return Json.text(json, "videoId");
	}

	public String getVid() {
		return Json.text(json, "vid");
	}

	public String getSid() {
		return Json.text(json, "sid");
	}

	public String getCid() {
		return Json.text(json, "cid");
	}

	/** In seconds. */
	public String getVideoDuration() {
		return Json.text(json, "videoDuration");
	}

	public String getServerTime() {
		return Json.text(json, "serverTime");
	}

	public String getAdCookie() {
		return Json.text(json, "adCookie");
	}

	public String getSdkConfig() {
		return Json.text(json, "sdkConfig");
	}

	public String getPlayNums() {
		return Json.text(json, "playNums");
	}

	public String getPlayMode() {
		return Json.text(json, "playMode");
	}

	public String getAdaptiveDuration() {
		return Json.text(json, "adaptiveDuration");
	}

	/** The widget rotations of a media (a cover id, or a live program id). */
	public static class MediaGroup {
		/**
		 * Public and not final: the caller may replace them after parsing.
		 */
		public String mediaId;
		public MediaRotation[] rotations;

		MediaGroup(JSONObject json) {
			mediaId = Json.text(json, "mediaId");
			// No "rotations" key leaves rotations empty, not null.
			JSONObject[] objects = Json.objects(json, "rotations");
			rotations = new MediaRotation[objects.length];
			for (int i = 0; i < objects.length; i++) {
				rotations[i] = new MediaRotation(objects[i]);
			}
		}
	}

	/** A day's (yyyy-MM-dd) rotations of a media's widget ads: comma-separated oids of each kind. */
	public static class MediaRotation {
		public String date;
		public String loadingOids;
		public String overOids;
		public String patchOids;
		public String pauseOids;

		MediaRotation(JSONObject json) {
			date = Json.text(json, "date");
			loadingOids = Json.text(json, "loadingOids");
			overOids = Json.text(json, "overOids");
			patchOids = Json.text(json, "patchOids");
			pauseOids = Json.text(json, "pauseOids");
		}
	}
}
