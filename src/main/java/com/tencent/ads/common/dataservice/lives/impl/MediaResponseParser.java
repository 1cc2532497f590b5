package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.data.ReportItem;
import com.tencent.tads.main.SLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a live ad response, JSON:
 * {"type", "mediaId", "duration", "status", "lview", "reportInfo", "items": [{"oid", "link"}]}.
 */
public class MediaResponseParser {

	/** The response, or null when the data is missing or not a response. */
	public MediaResponse parse(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			MediaResponse response = new MediaResponse();
			response.setType(json.optString("type", null));
			response.setMediaId(json.optString("mediaId", null));
			response.setDuration(json.optString("duration", null));
			response.setStatus(json.optInt("status"));
			response.setLview(json.optString("lview", null));
			response.setReportInfo(json.optString("reportInfo", null));
			JSONArray items = json.optJSONArray("items");
			AdItem[] adItems = new AdItem[items == null ? 0 : items.length()];
			for (int i = 0; i < adItems.length; i++) {
				JSONObject item = items.getJSONObject(i);
				adItems[i] = new AdItem();
				adItems[i].setOid(item.getLong("oid"));
				String link = item.optString("link", null);
				adItems[i].setLink(link == null ? null : new ReportItem(link, 0));
			}
			response.setItems(adItems);
			return response;
		} catch (Exception e) {
			SLog.e("MediaResponseParser", "not a live response: " + e);
			return null;
		}
	}
}
