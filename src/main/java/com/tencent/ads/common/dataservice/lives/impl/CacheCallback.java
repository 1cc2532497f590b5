/*
 * Handles results from the cache service for live ad sessions, both first reads (STATUS_CACHE) and
 * fallback reads after a failed HTTP attempt (STATUS_RETHINK). Each event looks the session up in
 * the shared sessions map by request and is ignored unless the session is still in one of those
 * two states. For ad type 10 on a first read, a stale or unreadable entry switches the session to
 * STATUS_HTTP and hands the request to the HTTP service with service.httpCallback. Otherwise the
 * session is removed and the caller's callback gets a LiveResponse built from the entry.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.RequestHandler;
import com.tencent.ads.common.dataservice.cache.CacheEntry;
import com.tencent.ads.common.dataservice.lives.LiveRequest;
import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.util.Collections;

import org.apache.http.NameValuePair;

class CacheCallback implements RequestHandler<DataRequest, CacheEntry> {
	final LiveDataService service;

	CacheCallback(LiveDataService service) {
		this.service = service;
	}

	@Override
	public void onRequestStart(DataRequest request) {
		// empty.
	}

	@Override
	public void onRequestSuccess(DataRequest request,
			CacheEntry entry) {
		
		LiveDataService.Session session = service.sessions.get(request);
		if (session != null
				&& (session.status == LiveDataService.Session.STATUS_CACHE || session.status == LiveDataService.Session.STATUS_RETHINK)) {

			session.cacheEntry = entry;

			LiveRequest liveRequest = (LiveRequest) request;
			if (session.status == LiveDataService.Session.STATUS_CACHE&& liveRequest.getAdType() == 10) {
				// 取缓存时根据缓存时间和预请求间隔判断缓存是否仍然有效
				long time = System.currentTimeMillis() - entry.getTime();
				int interval = AdConfig.getInstance().getVideoAdPreloadInterval();
				// The interval is in hours: an interval of 2 gives a limit of 7,200,000 ms, so an
				// entry 3 hours old (10,800,000 ms) is fetched again; a negative age, from a
				// stored time in the future, also counts as expired.
				if (time < 0 || time > interval * 60 * 60 * 1000) {
					session.status = LiveDataService.Session.STATUS_HTTP;
					service.getHttpService().exec(liveRequest, service.httpCallback);
					if (SLog.isDebug()) {
						StringBuilder sb = new StringBuilder();
						sb.append("expired (cache.");
						sb.append(liveRequest.getAdTypeName()).append(") ");
						sb.append(request.getUrl());
						SLog.d(LiveDataService.TAG, sb.toString());
					}
					return;
				}
			}

			// With doNotReturn set, the session stays in the map after the answer is delivered.
			if (!session.doNotReturn) {
            	service.sessions.remove(request, session);
			}
			// The cast relies on the cache service being LiveCacheService, whose parseCache builds
			// LiveCacheEntry objects.
			MediaResponse response = ((LiveCacheEntry)entry).getResult();
			
			// A cache hit has no HTTP status or headers, so status 0 and an empty header list are
			// used.
			LiveResponse liveResponse = new LiveResponse(0, null,
					response, Collections.<NameValuePair> emptyList(), null);
			session.callback.onRequestSuccess(liveRequest, liveResponse);

			if (SLog.isDebug()) {
				StringBuilder sb = new StringBuilder();
				sb.append("finish (cache.").append(
						liveRequest.getAdTypeName()).append(") ");
				sb.append(request.getUrl());
				SLog.d(LiveDataService.TAG, sb.toString());
			}
		}

	}

	@Override
	public void onRequestFailed(DataRequest request,
			CacheEntry entry) {
		LiveDataService.Session session = service.sessions.get(request);
		if (session != null && (session.status == LiveDataService.Session.STATUS_CACHE || session.status == LiveDataService.Session.STATUS_RETHINK)) {
			LiveRequest liveRequest = (LiveRequest) request;
			session.cacheEntry = entry;
			// For ad type 10 a failed first read is not reported; the request goes to HTTP
			// instead.
			if (session.status == LiveDataService.Session.STATUS_CACHE&& liveRequest.getAdType() == 10) {
				session.status = LiveDataService.Session.STATUS_HTTP;
				service.getHttpService().exec(liveRequest, service.httpCallback);

			} else {
				// Errors that are not an ErrorCode, such as a Throwable caught in parseCache, are
				// reported as ErrorCode 202.
				ErrorCode errorCode = entry.getError() instanceof ErrorCode ? (ErrorCode) entry.getError() : new ErrorCode(202, "transform oid from adid failed.");
				
				LiveResult response = new LiveResponse(-1, null, null, null, errorCode);

				// Removed before the callback so that a callback starting the same request
				// instance again is not refused as a duplicate.
				service.sessions.remove(request, session);
				session.callback.onRequestFailed((LiveRequest) request, response);

				if (SLog.isDebug()) {
					StringBuilder sb = new StringBuilder();
					sb.append("fail (cache.").append(
							liveRequest.getAdTypeName()).append(") ");
					sb.append(request.getUrl());
					SLog.d(LiveDataService.TAG, sb.toString());
				}
			}
		}

	}
}
