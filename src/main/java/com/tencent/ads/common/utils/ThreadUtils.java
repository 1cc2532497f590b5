package com.tencent.ads.common.utils;

import android.os.HandlerThread;
import android.os.Looper;

/** The SDK's shared background thread for disk work and pings sent in order. */
public class ThreadUtils {
	private static HandlerThread worker;

	/**
	 * Started once on first use and never quit; every caller shares its one thread, so work queued
	 * on it runs in order.
	 */
	public static synchronized Looper getWorkerLooper() {
		if (worker == null) {
			worker = new HandlerThread("AdWorker");
			worker.start();
		}
		return worker.getLooper();
	}
}
