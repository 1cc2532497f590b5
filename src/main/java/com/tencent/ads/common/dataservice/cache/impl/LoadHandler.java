/*
 * On its looper's thread, loads the cache entry for a request that CacheManager still lists as
 * pending, stores it on that pending task and posts the task to the manager's resultHandler.
 */
package com.tencent.ads.common.dataservice.cache.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LoadHandler extends Handler {
	
	final CacheManager cacheManager;
	
	LoadHandler(CacheManager cacheManager, Looper looper) {
		super(looper);
		this.cacheManager = cacheManager;
	}

	@Override
	public void handleMessage(Message msg) {
		CacheManager.CacheRequest cacheReq = (CacheManager.CacheRequest) msg.obj;
		CacheManager.CacheRequest task = cacheManager.pendingTasks.get(cacheReq.request);
		// A request that is no longer pending is skipped without loading.
		if (task != null) {
			task.response = cacheManager.load(task.request);
			cacheManager.resultHandler.sendMessage(cacheManager.resultHandler.obtainMessage(0, task));
		}
	}

}
