/*
 * Writes a successful HTTP body to the cache on the worker looper, keyed by the request, with its
 * request id as the entry's extra and the current time as its timestamp, which parseCache and
 * CacheCallback later use for their age checks.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.tads.main.SLog;

class SaveCacheHandler extends Handler {

	final LiveDataService service;
	
	SaveCacheHandler(LiveDataService service,Looper looper) {
		super(looper);
		this.service=service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj instanceof LiveDataService.Session) {
			LiveDataService.Session session = (LiveDataService.Session) msg.obj;
			if (session.responseBytes != null) {
				service.getCacheService().put(session.request, session.responseBytes,session.request.getRequestId(), System.currentTimeMillis());
				SLog.i(LiveDataService.TAG, "dhandler save cache:"+session.request.getUrl()+" extra:"+session.request.getRequestId());
			}
		}

	}
}
