package com.tencent.ads.common.dataservice.cache.impl;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ads.common.dataservice.DataCallback;
import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.cache.CacheEntry;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks a request up in a cache off the main thread (load, on the loader's looper) and answers on
 * the main thread: finished when the entry has a result, failed otherwise.
 */
public abstract class CacheManager {
	static final String TAG = "CacheManager";
	/**
	 * Keyed by request: a second exec of the same request replaces the pending task.
	 */
	final ConcurrentHashMap<DataRequest, CacheRequest> pendingTasks = new ConcurrentHashMap<DataRequest, CacheRequest>();
	/**
	 * Answers always go to the main looper, whatever thread called exec.
	 */
	final Handler resultHandler = new ResultHandler(this, Looper.getMainLooper());
	private final Handler loadHandler;

	/**
	 * All loads run one after another on this looper.
	 */
	protected CacheManager(Looper loadLooper) {
		loadHandler = new LoadHandler(this, loadLooper);
	}

	/** The request's entry; never null (a miss is an entry without result). */
	protected abstract CacheEntry load(DataRequest request);

	public void exec(DataRequest request, DataCallback<DataRequest, CacheEntry> callback) {
		CacheRequest task = new CacheRequest(request, callback);
		pendingTasks.put(request, task);
		// Told on the caller's thread before the load is queued, so it always comes before the
		// load runs.
		callback.onRequestStart(request);
		loadHandler.sendMessage(loadHandler.obtainMessage(0, task));
	}

	static class CacheRequest {
		final DataRequest request;
		final DataCallback<DataRequest, CacheEntry> callback;
		CacheEntry response;

		CacheRequest(DataRequest request, DataCallback<DataRequest, CacheEntry> callback) {
			this.request = request;
			this.callback = callback;
		}
	}
}
