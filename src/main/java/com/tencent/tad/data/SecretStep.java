package com.tencent.tad.data;

import java.util.ArrayList;

/**
 * One step of a key sequence: the key's code, its type (0 or 1) and the bounds of the time
 * since the step before (-1 for no bound).
 */
public class SecretStep {
	public int id;
	public int type;
	public int min;
	public int max;

	/** Reads "id|type|min|max|id|type|min|max…"; a group that is not whole is left out. */
	public static ArrayList<SecretStep> parse(String value) {
		String[] parts = value.split("\\|");
		ArrayList<SecretStep> steps = new ArrayList<SecretStep>();
		// "i + 3 < length" keeps whole groups only: 10 parts make two steps and drop the last two.
		// An empty value gives no steps.
		for (int i = 0; i + 3 < parts.length; i += 4) {
			SecretStep step = new SecretStep();
			// A part that is not a number throws NumberFormatException, so the whole parse fails.
			step.id = Integer.parseInt(parts[i].trim());
			step.type = Integer.parseInt(parts[i + 1].trim());
			step.min = Integer.parseInt(parts[i + 2].trim());
			step.max = Integer.parseInt(parts[i + 3].trim());
			steps.add(step);
		}
		return steps;
	}
}
