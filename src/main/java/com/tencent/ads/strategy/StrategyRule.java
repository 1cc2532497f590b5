/*
 * Parses one strategy rule from JSON and evaluates its condition tree. parse maps the feature and
 * action names onto AdStrategyManager's enums, throwing for an unknown name, and keeps the raw
 * JSON as toString. A Condition either joins two sub-conditions with and/or, or compares one
 * term's value against its right operand. That value comes from the caller's map first, else from
 * this device.
 */
package com.tencent.ads.strategy;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One strategy rule: {"feature":…,"action":…,"rule":{condition},"force":1,"actionparam":…}.
 */
public class StrategyRule {
	public AdStrategyManager.Feature feature;
	public AdStrategyManager.Action action;
	public boolean force;
	public String actionParam;
	public Condition condition;
	private String source;

	public static StrategyRule parse(JSONObject json) throws Exception {
		StrategyRule rule = new StrategyRule();
		rule.feature = AdStrategyManager.Feature.valueOf(json.getString("feature"));
		rule.action = AdStrategyManager.Action.valueOf(json.getString("action"));
		// Only a force of exactly 1 counts; a missing key reads as 0.
		rule.force = json.optInt("force", 0) == 1;
		rule.actionParam = json.has("actionparam") ? json.getString("actionparam") : null;
		rule.condition = new Condition(json.getJSONObject("rule"));
		rule.source = json.toString();
		return rule;
	}

	@Override
	public String toString() {
		return source;
	}

	/**
	 * {"opr":…,"term":…,"right":…}: the term's value, on the left, against right. With the term
	 * combine, left and right are conditions joined by and/or. A term with no value matches nothing.
	 */
	public static class Condition {
		private final String opr;
		private final AdStrategyTerm term;
		private final Object right;
		private Condition leftCondition;
		private Condition rightCondition;

		Condition(JSONObject json) throws Exception {
			opr = json.getString("opr");
			term = AdStrategyTerm.valueOf(json.getString("term"));
			// For combine, right holds the right sub-condition's object, parsed below; it is never
			// compared as a value.
			right = json.get("right");
			if (term == AdStrategyTerm.combine) {
				leftCondition = new Condition(json.getJSONObject("left"));
				rightCondition = new Condition(json.getJSONObject("right"));
			}
		}

		/** Evaluates with this device's values alone. */
		public boolean isValid() {
			return matches(null);
		}

		public boolean matches(HashMap<AdStrategyTerm, Object> vars) {
			if (term == AdStrategyTerm.combine) {
				if ("and".equals(opr)) {
					return leftCondition.matches(vars) && rightCondition.matches(vars);
				}
				// Any operator other than and/or on a combine matches nothing.
				return "or".equals(opr) && (leftCondition.matches(vars) || rightCondition.matches(vars));
			}
			// A term present in vars wins even when its value is null, which then fails instead of
			// falling back to the device.
			Object value = vars != null && vars.containsKey(term) ? vars.get(term) : term.deviceValue();
			if (value == null) {
				return false;
			}
			String text = String.valueOf(value);
			String rightText = String.valueOf(right);
			Long number = toLong(text);
			Long rightNumber = toLong(rightText);
			// Both sides must parse as whole longs to compare as numbers. "1.5" makes the ordering
			// operators false and equal compare text, while "007" equal 7 is numeric and true.
			boolean numeric = number != null && rightNumber != null;
			if ("greater".equals(opr)) {
				return numeric && number > rightNumber;
			} else if ("noless".equals(opr)) {
				return numeric && number >= rightNumber;
			} else if ("less".equals(opr)) {
				return numeric && number < rightNumber;
			} else if ("equal".equals(opr)) {
				return numeric ? number.equals(rightNumber) : text.equals(rightText);
			} else if ("notequal".equals(opr)) {
				return numeric ? !number.equals(rightNumber) : !text.equals(rightText);
			} else if ("equalignore".equals(opr)) {
				return text.equalsIgnoreCase(rightText);
			} else if ("in".equals(opr)) {
				// The right operand is a "|"-separated list matched exactly: "112|913" holds "913"
				// but not " 913".
				return Arrays.asList(rightText.split("\\|")).contains(text);
			}
			return false;
		}

		private static Long toLong(String text) {
			try {
				return Long.valueOf(text);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
