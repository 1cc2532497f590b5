package com.tencent.tads.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.tads.utility.TadUtil;

import java.io.File;

/**
 * Where the splash materials are cached, and a record of each cached order: served, and whether
 * its exposure went out.
 */
public class TadCache {
	private static final String RECORDS = "com.tencent.tads.cache";
	private static final String SERVED = "served";
	private static final String REPORTED = "reported";
	private static TadCache instance;

	public static synchronized TadCache getInstance() {
		if (instance == null) {
			instance = new TadCache();
		}
		return instance;
	}

	/** The folder of the cached splash images, ending in a separator; null before start. */
	public static String getImageDir() {
		// Null until TadUtil.CONTEXT is set. Otherwise the path is
		// <files>/tad_cache/splash_image/.
		return TadUtil.CONTEXT == null ? null
				: TadUtil.CONTEXT.getFilesDir().getAbsolutePath() + File.separator + "tad_cache" + File.separator
						+ "splash_image" + File.separator;
	}

	/** The order came in a splash answer. */
	public void updateOrder(String oid) {
		// A record holds only the latest state, so updateOrder after markReported sets it back to
		// "served".
		records().edit().putString(oid, SERVED).apply();
	}

	/** The order's exposure was reported. */
	public void markReported(String oid) {
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background.
		records().edit().putString(oid, REPORTED).apply();
	}

	/** The order's report reached its server: nothing is left to keep of it. */
	public void removeRecord(String oid) {
		records().edit().remove(oid).apply();
	}

	private SharedPreferences records() {
		// Needs TadUtil.CONTEXT to be set.
		return TadUtil.CONTEXT.getSharedPreferences(RECORDS, Context.MODE_PRIVATE);
	}
}
