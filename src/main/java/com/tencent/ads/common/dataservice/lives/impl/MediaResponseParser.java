package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.data.MediaResponse;
import com.tencent.tads.main.SLog;

import org.json.JSONObject;

/**
 * Reads a live ad response, JSON: {"type", "mediaId", "duration", "status", "lview",
 * "reportInfo", "aid", "vid", "videoId", "sid", "cid", "videoDuration" (s), "serverTime",
 * "adCookie", "sdkConfig", "playNums", "playMode", "adaptiveDuration",
 * "items": [{"oid", "type", "title", "link", "expiredTime", "reportUrl", "pingParams", "playId",
 * "playTime", "extra", "images": [], "extraImages": [], "exposure", "externalExposures": [],
 * "mma": [], "creatives": [{"creativeId", "duration", "url", "type", "extra",
 * "material": {"url", "md5", "duration"}}], "bindings": [{"ruleId", "anchorId", "creativeId",
 * "bindingTime", "exposureUrl"}]}],
 * "mediaGroups": [{"mediaId", "rotations": [{"date", "loadingOids", "overOids", "patchOids",
 * "pauseOids"}]}],
 * "anchorRules": [{"ruleId", "ruleType", "anchors": [{"anchorId", "startTime", "endOffset",
 * "aspectRatio", "widthRatio", "heightRatio", "xRatio", "yRatio"}]}]}.
 */
public class MediaResponseParser {

	/** The response, or null when the data is missing or not a response. */
	public MediaResponse parse(byte[] data) {
		// A null body comes back as null without a log.
		if (data == null) {
			return null;
		}
		try {
			// Malformed UTF-8 is replaced, not thrown; bad JSON or a MediaResponse that throws on
			// it gives null.
			return new MediaResponse(new JSONObject(new String(data, "UTF-8")));
		} catch (Exception e) {
			SLog.e("MediaResponseParser", "not a live response: " + e);
			return null;
		}
	}
}
