package com.tencent.ads.data;

import org.json.JSONObject;

/**
 * Where and when corner ads of a video may show: its anchors. Rule type "1" counts an anchor's
 * end back from the end of the video.
 */
public class AnchorRuleItem {
	private final String ruleId;
	private final String ruleType;
	private final Anchor[] anchors;

	/**
	 * A missing "anchors" array gives an empty array, never null.
	 */
	AnchorRuleItem(JSONObject json) {
		ruleId = Json.text(json, "ruleId");
		ruleType = Json.text(json, "ruleType");
		JSONObject[] objects = Json.objects(json, "anchors");
		anchors = new Anchor[objects.length];
		for (int i = 0; i < objects.length; i++) {
			anchors[i] = new Anchor(objects[i]);
		}
	}

	public String getRuleId() {
		return ruleId;
	}

	public String getRuleType() {
		return ruleType;
	}

	public Anchor[] getAnchors() {
		return anchors;
	}

	/**
	 * A place on the video's picture (fractions of the content area of its aspect ratio) for a
	 * time (ms from the start, and the end's offset from the video's end).
	 */
	public static class Anchor {
		private final String anchorId;
		private final long startTime;
		private final long endOffset;
		private final double aspectRatio;
		private final double widthRatio;
		private final double heightRatio;
		private final double xRatio;
		private final double yRatio;

		Anchor(JSONObject json) {
			anchorId = Json.text(json, "anchorId");
			// optLong gives 0 when missing, so a missing start is the video's start and a missing
			// end offset is 0.
			startTime = json.optLong("startTime");
			endOffset = json.optLong("endOffset");
			// When absent, the ratio is 16:9, about 1.778.
			aspectRatio = json.optDouble("aspectRatio", 16.0 / 9.0);
			// optDouble without a fallback gives NaN for a missing or non-numeric value, so check
			// before using these in arithmetic.
			widthRatio = json.optDouble("widthRatio");
			heightRatio = json.optDouble("heightRatio");
			xRatio = json.optDouble("xRatio");
			yRatio = json.optDouble("yRatio");
		}

		public String getAnchorId() {
			return anchorId;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndOffset() {
			return endOffset;
		}

		public double getAspectRatio() {
			return aspectRatio;
		}

		public double getWidthRatio() {
			return widthRatio;
		}

		public double getHeightRatio() {
			return heightRatio;
		}

		public double getXRatio() {
			return xRatio;
		}

		public double getYRatio() {
			return yRatio;
		}
	}
}
