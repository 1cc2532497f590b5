package com.tencent.ads.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the SDK's network and disk work off the main thread. */
public class TaskExecutor {
	private static TaskExecutor instance;
	/**
	 * A cached pool starts a new thread whenever all are busy, so a task never waits for another.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	public void execute(Runnable task) {
		pool.execute(task);
	}

	/** Runs the task on the main thread. */
	public static void post(Runnable task) {
		// Can be called from any thread; the task runs later, even when posted from the main
		// thread.
		new Handler(Looper.getMainLooper()).post(task);
	}
}
