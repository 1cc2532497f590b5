package com.tencent.ads.data;

import org.json.JSONObject;

import java.io.File;

/** A creative of a corner ad: its material (image or video) and how long it shows. */
public class CreativeItem {
	private final String creativeId;
	private final long duration;
	private final String url;
	private final String type;
	private final String extra;
	private final MaterialItem materialItem;

	/**
	 * Missing text fields stay null, and a missing duration is 0.
	 */
	CreativeItem(JSONObject json) {
		creativeId = Json.text(json, "creativeId");
		duration = json.optLong("duration");
		url = Json.text(json, "url");
		type = Json.text(json, "type");
		extra = Json.text(json, "extra");
		// With no "material" object, materialItem stays null and isReady is false for good.
		JSONObject material = json.optJSONObject("material");
		materialItem = material == null ? null : new MaterialItem(material);
	}

	public String getCreativeId() {
		return creativeId;
	}

	/** In ms; 0 is no usable material. */
	public long getDuration() {
		return duration;
	}

	/** Whether its material is on this device. */
	public boolean isReady() {
		// Ready only once setFile has given a file.
		return materialItem != null && materialItem.getFile() != null;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public String getExtra() {
		return extra;
	}

	public MaterialItem getMaterialItem() {
		return materialItem;
	}

	/** The creative's file: where it is fetched from, its md5, and, once fetched, where it is. */
	public static class MaterialItem {
		private final String url;
		private final String md5;
		private final long duration;
		/**
		 * These are volatile, so what the fetching thread sets is seen by the threads that read
		 * it.
		 */
		private volatile long loadTime;
		private volatile File file;

		MaterialItem(JSONObject json) {
			url = Json.text(json, "url");
			md5 = Json.text(json, "md5");
			duration = json.optLong("duration");
		}

		public long getDuration() {
			return duration;
		}

		/** How long fetching it took, in ms; -1 when it could not be had. */
		public void setLoadTime(long loadTime) {
			this.loadTime = loadTime;
		}

		public String getUrl() {
			return url;
		}

		public String getMd5() {
			return md5;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public File getFile() {
			return file;
		}
	}
}
