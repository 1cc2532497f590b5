package com.tencent.ads.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A task that works off the main thread and ends on it: onPreExecute where it is started,
 * doInBackground on the executor, then onPostExecute, or onCancelled once it is cancelled.
 */
public abstract class AdTask<Params, Progress, Result> {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Set by cancel on any thread and read by the runnables posted to the main thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Set only while doInBackground runs, so an interrupt can only hit this task's work.
	 */
	private volatile Thread worker;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * Updates still queued when the task is cancelled are dropped.
	 */
	protected final void publishProgress(final Progress... values) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					onProgressUpdate(values);
				}
			}
		});
	}

	public final AdTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
		// On the calling thread, before the work is queued.
		onPreExecute();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				worker = Thread.currentThread();
				final Result result = doInBackground(params);
				// Cleared before posting, so a later cancel doesn't interrupt the thread's next
				// job.
				worker = null;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						// Checked at delivery on the main thread: a cancel any time before this
						// drops the result.
						if (!cancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
		return this;
	}

	/** Stops the task: onCancelled runs on the main thread, and its result is never delivered. */
	public final boolean cancel(boolean mayInterrupt) {
		// A second cancel returns false and posts no second onCancelled.
		if (cancelled) {
			return false;
		}
		cancelled = true;
		Thread running = worker;
		if (mayInterrupt && running != null) {
			running.interrupt();
		}
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				onCancelled();
			}
		});
		return true;
	}
}
