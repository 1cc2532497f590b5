package com.tencent.tad.service.log;

import android.content.Context;

import java.util.UUID;

/** Keeps the id of the current service-log session. */
public class ServiceLogManager {
	private static ServiceLogManager instance;
	/**
	 * Null until init or forceNewService runs.
	 */
	private String serviceId;

	public static synchronized ServiceLogManager getInstance() {
		if (instance == null) {
			instance = new ServiceLogManager();
		}
		return instance;
	}

	/** Opens a session unless one is open. */
	public void init(Context context) {
		if (serviceId == null) {
			forceNewService();
		}
	}

	/** Starts a new session even when one is open. */
	public void forceNewService() {
		// A new random id on every call, so each session gets its own.
		serviceId = UUID.randomUUID().toString();
	}
}
