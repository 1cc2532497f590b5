package com.tencent.ads.service;

import com.tencent.ads.view.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * What is monitored of one live ad request: its id, kind and timing, what came back, and an entry
 * for each of its ads (its oid, its error code if it failed, and its load time or duration).
 */
public class AdMonitor {
	/**
	 * Every access goes through synchronized methods, so setters, entries, reset and toJson may
	 * run on different threads.
	 */
	private final JSONObject record = new JSONObject();
	private final ArrayList<MonitorEntry> entries = new ArrayList<MonitorEntry>();

	/** One ad of the request: its oid, its error code (none when it played), a time in ms, its anchor. */
	public static class MonitorEntry {
		private final String oid;
		private final String errorCode;
		private final long time;
		private final String anchorId;

		public MonitorEntry(String oid, String errorCode, long loadTime) {
			this(oid, errorCode, loadTime, null);
		}

		/**
		 * Here time holds a duration. The other constructor stores a load time in the same field.
		 */
		public MonitorEntry(String oid, String errorCode, long duration, String anchorId) {
			this.oid = oid;
			this.errorCode = errorCode;
			this.time = duration;
			this.anchorId = anchorId;
		}

		JSONObject toJson() throws JSONException {
			// putOpt leaves out "code" and "anchor" when they are null, so an entry that played
			// has no "code".
			return new JSONObject().put("oid", oid).putOpt("code", errorCode).put("time", time).putOpt("anchor", anchorId);
		}
	}

	private synchronized void set(String key, Object value) {
		try {
			// A null is stored as JSONObject.NULL, so the key stays in the report as null. A plain
			// put of null would remove the key.
			record.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			// a key and a plain value always go into JSON
		}
	}

	public void setRequestId(String requestId) {
		set("requestid", requestId);
	}

	public void setRequestDuration(long requestDuration) {
		set("requestduration", requestDuration);
	}

	public void setReportInfo(String reportInfo) {
		set("reportinfo", reportInfo);
	}

	public void setType(String type) {
		set("type", type);
	}

	public void setTypeId(String typeId) {
		set("tpid", typeId);
	}

	public void setMediaId(long mediaId) {
		set("mediaid", mediaId);
	}

	public void setDuration(long duration) {
		set("duration", duration);
	}

	public void setStatus(String status) {
		set("status", status);
	}

	public void setSoid(String soid) {
		set("soid", soid);
	}

	public void setLview(long lview) {
		set("lview", lview);
	}

	public void setAdInfo(String adInfo) {
		set("adinfo", adInfo);
	}

	/** The request ended with all its ads accounted for. */
	public void setFinished(boolean finished) {
		set("finished", finished);
	}

	public void setError(ErrorCode error) {
		set("error", error == null ? null : error.getCode());
	}

	public void setRequestInfo(Map<String, String> requestInfo) {
		set("requestinfo", requestInfo == null ? null : new JSONObject(requestInfo));
	}

	public void setExposed(boolean exposed) {
		set("exposed", exposed);
	}

	public void setStartTime(long startTime) {
		set("starttime", startTime);
	}

	/**
	 * The ad type and the live flag are always set together.
	 */
	public void setAdType(int adType, boolean live) {
		set("adtype", adType);
		set("live", live);
	}

	public synchronized void addEntry(MonitorEntry entry) {
		entries.add(entry);
	}

	/** Forgets what was recorded, for a new play. */
	public synchronized void reset() {
		entries.clear();
		// Keys are removed one by one because record is final and cannot be replaced. The names
		// are taken as a list first.
		for (String key : new ArrayList<String>(toList(record.names()))) {
			record.remove(key);
		}
	}

	private static ArrayList<String> toList(JSONArray names) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; names != null && i < names.length(); i++) {
			list.add(names.optString(i));
		}
		return list;
	}

	/** The record with its entries, as it is reported. */
	public synchronized JSONObject toJson() {
		try {
			// The record is copied by reparsing its text, so adding "entries" never changes the
			// record itself.
			JSONObject json = new JSONObject(record.toString());
			JSONArray list = new JSONArray();
			for (MonitorEntry entry : entries) {
				list.put(entry.toJson());
			}
			return json.put("entries", list);
		} catch (JSONException e) {
			// On failure the live record is returned without its entries.
			return record;
		}
	}
}
