/*
 * Wraps one private SharedPreferences file holding two switches and a debug level; an unset key
 * reads as false or 0.
 */
package com.tencent.tads.service;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's persisted switches, kept across runs. */
public class TadStoreManager {
	private static TadStoreManager instance;
	private SharedPreferences prefs;

	public static synchronized TadStoreManager getInstance() {
		if (instance == null) {
			instance = new TadStoreManager();
		}
		return instance;
	}

	/**
	 * Must run before any getter or setter, because prefs stays null until this call.
	 */
	public void init(Context context) {
		prefs = context.getSharedPreferences("com.tencent.tads.store", Context.MODE_PRIVATE);
	}

	public boolean isServiceLogEnabled() {
		return prefs.getBoolean("serviceLog", false);
	}

	public boolean isStrategyEnabled() {
		return prefs.getBoolean("strategy", false);
	}

	/**
	 * apply updates the in-memory value at once and writes to disk in the background.
	 */
	public void setStrategyEnabled(boolean enabled) {
		prefs.edit().putBoolean("strategy", enabled).apply();
	}

	public int getDebugLevel() {
		return prefs.getInt("debugLevel", 0);
	}

	public void setDebugLevel(int level) {
		prefs.edit().putInt("debugLevel", level).apply();
	}
}
