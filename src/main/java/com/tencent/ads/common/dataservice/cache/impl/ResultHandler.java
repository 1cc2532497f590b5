/*
 * Delivers a finished cache load to its callback on this handler's looper. It reports a hit when
 * the loaded entry has a result and a miss with the same entry otherwise.
 */
package com.tencent.ads.common.dataservice.cache.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.ads.common.dataservice.cache.CacheEntry;
import com.tencent.tads.main.SLog;

class ResultHandler extends Handler {
	
	final CacheManager cacheManager;
	
	ResultHandler(CacheManager cacheManager, Looper looper) {
		super(looper);
		this.cacheManager = cacheManager;
	}

	@Override
	public void handleMessage(Message msg) {
		CacheManager.CacheRequest cacheReq = (CacheManager.CacheRequest) msg.obj;
		// Removing the task rather than reading it answers each request at most once; a request
		// that was already removed gets no callback.
		CacheManager.CacheRequest task = cacheManager.pendingTasks.remove(cacheReq.request);
		if (task != null) {
			CacheEntry er = task.response;
			if (er.result() != null) {
				task.callback.onRequestFinish(task.request, er);
				SLog.d(CacheManager.TAG, "[hit cache] " + task.request);
			} else {
				task.callback.onRequestFailed(task.request, er);
				SLog.d(CacheManager.TAG, "[miss cache] " + er.error());
			}
		}
	}

}
