/*
 * Holds a live response's state as a request serves and pings its ads; everything but the request
 * and ad type is filled by setters after construction. pingIds turns the set ids into the map that
 * ErrorReporter.buildExtraParams starts from, before it merges an ad's own query parameters.
 * getAdInfo joins the ad oids for the monitoring record.
 */
package com.tencent.ads.service;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AnchorRuleItem;
import com.tencent.ads.view.AdRequest;

import java.util.HashMap;
import java.util.Map;

/** A live ad response as a request's ads are served and pinged from. */
public class AdResponse {
	private final AdRequest request;
	private final int adType;
	private String tpid;
	private String aid;
	private String vid;
	private String sid;
	private String cid;
	private AnchorRuleItem[] anchorRules;
	private int videoDuration;
	/**
	 * Starts empty, and setAdItems keeps it non-null, so getAdInfo can loop over it without a null
	 * check.
	 */
	private AdItem[] adItems = new AdItem[0];
	private String serverTime;
	private String adCookie;
	private String sdkConfig;
	private String playNums;
	private String playMode;
	private int adaptiveDuration;

	/**
	 * @param ad the ad's view data, none for live ads
	 * @param data the raw response, none for live ads
	 */
	public AdResponse(AdRequest request, Object ad, Object data, int adType) {
		// The ad and data arguments are not stored.
		this.request = request;
		this.adType = adType;
	}

	public void setTpid(String tpid) {
		this.tpid = tpid;
	}

	/** The video type id: as setTpid. */
	public void setTypeId(String typeId) {
		// Writes the same field as setTpid, so whichever of the two is called last sets the ping's
		// tpid.
		this.tpid = typeId;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getAid() {
		return aid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setAnchorRules(AnchorRuleItem[] anchorRules) {
		this.anchorRules = anchorRules;
	}

	public AnchorRuleItem[] getAnchorRules() {
		return anchorRules;
	}

	/** In seconds. */
	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}

	public int getVideoDuration() {
		return videoDuration;
	}

	public void setAdItems(AdItem[] adItems) {
		// A null array becomes an empty one, which keeps the non-null rule for adItems.
		this.adItems = adItems == null ? new AdItem[0] : adItems;
	}

	public AdItem[] getAdItems() {
		return adItems;
	}

	/** What the monitoring records of the ads: the oids, comma-separated. */
	public String getAdInfo() {
		// A comma goes in only once the builder holds text, so oids "a" and "b" give "a,b", and no
		// items give "".
		StringBuilder info = new StringBuilder();
		for (AdItem item : adItems) {
			info.append(info.length() == 0 ? "" : ",").append(item.getOid());
		}
		return info.toString();
	}

	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	public void setAdCookie(String adCookie) {
		this.adCookie = adCookie;
	}

	public void setSdkConfig(String sdkConfig) {
		this.sdkConfig = sdkConfig;
	}

	public void setPlayNums(String playNums) {
		this.playNums = playNums;
	}

	public void setPlayMode(String playMode) {
		this.playMode = playMode;
	}

	public void setAdaptiveDuration(int adaptiveDuration) {
		this.adaptiveDuration = adaptiveDuration;
	}

	/** The response's ids that its pings carry. */
	Map<String, String> pingIds() {
		// A new map on each call, so callers can add keys without changing the response.
		HashMap<String, String> ids = new HashMap<String, String>();
		// adtype is always present; the other ids appear only when they are not null.
		put(ids, "adtype", String.valueOf(adType));
		put(ids, "tpid", tpid);
		put(ids, "aid", aid);
		put(ids, "vid", vid);
		put(ids, "cid", cid);
		put(ids, "sid", sid);
		// Left out when there is no request, or when its id is null.
		put(ids, "requestid", request == null ? null : request.getRequestId());
		return ids;
	}

	private static void put(Map<String, String> map, String key, String value) {
		// Skips only null values; an empty string is still put, unlike ErrorReporter.putIfSet.
		if (value != null) {
			map.put(key, value);
		}
	}
}
