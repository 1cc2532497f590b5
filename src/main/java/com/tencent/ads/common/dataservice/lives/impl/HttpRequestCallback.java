/*
 * Receives HTTP service events for live ad sessions and moves each session to its end state or on
 * to the cache. Every event first looks up the session in LiveDataService.sessions and acts only
 * while its status is STATUS_HTTP, so sessions already aborted, timed out or finished are ignored.
 * A successful response goes to the caller and its raw bytes are queued on saveCacheHandler for
 * storage. A response carrying an error, or a failed request, either switches the session to
 * STATUS_RETHINK and reads the cache through service.cacheCallback, or is reported as a failure.
 * Timing uses session.elapsed, which holds the negated start time while the request runs.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import android.os.SystemClock;

import com.tencent.ads.common.dataservice.RequestHandler;
import com.tencent.ads.common.dataservice.http.HttpRequest;
import com.tencent.ads.common.dataservice.http.HttpResponse;
import com.tencent.ads.common.dataservice.lives.LiveRequest;
import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.SLog;

class HttpRequestCallback implements RequestHandler<HttpRequest, HttpResponse> {

    final LiveDataService service;
    
    HttpRequestCallback(LiveDataService service) {
    	this.service=service;
    }

    @Override
    public void onRequestStart(HttpRequest httpRequest) {
        LiveDataService.Session session = service.sessions.get(httpRequest);
        if (session != null && session.status == LiveDataService.Session.STATUS_HTTP && !session.doNotReturn) {
            // Stores minus the start time so the value stays negative until completion;
            // TimeoutHandler uses a negative value to tell a running request from a finished one.
            session.elapsed = -SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void onRequestSuccess(HttpRequest httpRequest,
            HttpResponse httpResponse) {
        LiveDataService.Session session = service.sessions.get(httpRequest);
        if (session != null && session.status == LiveDataService.Session.STATUS_HTTP) {
            session.httpResponse = httpResponse;
            // Example: a start at realtime 5,000 ms gives elapsed -5,000; completing at 5,420
            // turns it into 420 ms. A session whose start was not timed keeps 0.
            if (session.elapsed < 0) {
                session.elapsed += SystemClock.elapsedRealtime();
            }

            LiveResult callbackResponse = null;
            LiveResult cacheResponse = null;
            byte[] responseBytes = null;
            LiveRequest liveRequest = (LiveRequest) httpRequest;
            // A response that arrives but carries an error, such as a non-2xx status or an
            // unparsable body from HttpTask.parseResponse, is handled as a failure here rather
            // than in onRequestFailed.
            if (httpResponse.getError() != null) {
                cacheResponse = (LiveResult) httpResponse;
            } else {
                callbackResponse = (LiveResult) httpResponse;
                responseBytes = callbackResponse.getRawData();
            }

            if (callbackResponse != null) {
            	// Removed before the callback runs so the same request instance can be started
            	// again from inside it.
            	service.sessions.remove(httpRequest, session);
                session.callback.onRequestSuccess(liveRequest, callbackResponse);
                // Set before the message is queued, since SaveCacheHandler writes only a non-null
                // responseBytes.
                session.responseBytes = responseBytes;
                service.saveCacheHandler.sendMessage(service.saveCacheHandler.obtainMessage(1, session));
                if (SLog.isDebug()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("finish (");
                    buf.append(((LiveRequest) httpRequest).getAdTypeName()).append(',');
                    buf.append(callbackResponse.getStatusCode()).append(',');
                    buf.append(session.elapsed).append("ms");
                    buf.append(") ").append(httpRequest.getUrl());
                    SLog.d(LiveDataService.TAG, buf.toString());
                }
            } else {
				// Requests flagged fallbackToCache get a cache read instead of the error;
				// CacheCallback then reports the outcome of that read.
				if (liveRequest.isFallbackToCache()) {
					session.status = LiveDataService.Session.STATUS_RETHINK;
					service.getCacheService().exec(httpRequest, service.cacheCallback);
				} else {
                	service.sessions.remove(httpRequest, session);
                    session.callback.onRequestFailed(liveRequest, cacheResponse);
                    if (SLog.isDebug()) {
                        StringBuilder buf = new StringBuilder();
                        buf.append("fail (");
                        buf.append(((LiveRequest) httpRequest).getAdTypeName()).append(',');
                        buf.append(httpResponse.getStatusCode()).append(',');
                        buf.append(session.elapsed).append("ms");
                        buf.append(") ").append(httpRequest.getUrl());
                        SLog.d(LiveDataService.TAG, buf.toString());
                        SLog.d(LiveDataService.TAG, "    " + httpResponse.getError());
                    }
                }

            }
        }

    }

    @Override
    public void onRequestFailed(HttpRequest httpRequest,
            HttpResponse httpResponse) {
        LiveDataService.Session session = service.sessions.get(httpRequest);
        if (session != null && session.status == LiveDataService.Session.STATUS_HTTP) {
            // With doNotReturn set, the session is dropped without telling the caller.
            if (session.doNotReturn) {
            	service.sessions.remove(httpRequest, session);
                SLog.i(LiveDataService.TAG, "http onRequestFailed, session.doNotReturn is true");
                return;
            }
            LiveRequest liveRequest = (LiveRequest) httpRequest;
            session.httpResponse = httpResponse;


			// Ad type 9 falls back to the cache on a failed request whatever isFallbackToCache
			// says.
			if (liveRequest.getAdType() == 9) {
				session.status = LiveDataService.Session.STATUS_RETHINK;
				service.getCacheService().exec(httpRequest, service.cacheCallback);
			} else {
				// Errors that are not an ErrorCode are replaced by ErrorCode 202, so the caller
				// always receives an ErrorCode.
				ErrorCode errorCode = httpResponse.getError() instanceof ErrorCode ? (ErrorCode) httpResponse.getError() : new ErrorCode(202, "transform oid from adid failed.");

				LiveResponse fakeResponse = new LiveResponse(httpResponse.getStatusCode(), null, null, httpResponse.getHeaders(), errorCode);

				service.sessions.remove(httpRequest, session);
				session.callback.onRequestFailed(liveRequest, fakeResponse);
				if (SLog.isDebug()) {
					StringBuilder buf = new StringBuilder();
					buf.append("fail (");
					buf.append(((LiveRequest) httpRequest).getAdTypeName()).append(',');
					buf.append(httpResponse.getStatusCode()).append(',');
					buf.append(session.elapsed).append("ms");
					buf.append(") ").append(httpRequest.getUrl());
					SLog.d(LiveDataService.TAG, buf.toString());
					SLog.d(LiveDataService.TAG, "    " + httpResponse.getError());
				}
			}
        } else {
            // Reached when the session was already removed or moved on, for example after abort, a
            // timeout or a switch to the cache.
            StringBuilder sb = new StringBuilder();
            sb.append("http onRequestFailed, session: ");
            sb.append(session == null ? "null" : session.status);
            SLog.i(LiveDataService.TAG,
                    sb.toString());

        }
    }
}
