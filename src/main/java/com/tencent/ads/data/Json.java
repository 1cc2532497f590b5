package com.tencent.ads.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the parts of a live response that its data classes share. */
final class Json {
	private Json() {
	}

	static String text(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null, so either one gives null
		// rather than the text "null".
		return json.isNull(key) ? null : json.optString(key, null);
	}

	static ArrayList<String> texts(JSONObject json, String key) {
		JSONArray array = json.optJSONArray(key);
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			// optString gives "" for an element it cannot read, and any other value as its text.
			texts.add(array.optString(i));
		}
		return texts;
	}

	static ReportItem[] reports(JSONObject json, String key) {
		ArrayList<String> urls = texts(json, key);
		ReportItem[] reports = new ReportItem[urls.size()];
		for (int i = 0; i < reports.length; i++) {
			// Each url gets type 0 and starts unreported.
			reports[i] = new ReportItem(urls.get(i), 0);
		}
		return reports;
	}

	/** The objects of the array under the key (none when it is missing). */
	static JSONObject[] objects(JSONObject json, String key) {
		JSONArray array = json.optJSONArray(key);
		// A missing array gives a length of 0.
		JSONObject[] objects = new JSONObject[array == null ? 0 : array.length()];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = array.optJSONObject(i);
		}
		return objects;
	}
}
