/*
 * Enforces the total timeout set in LiveDataService.start: each delayed message carries a Session,
 * and when it arrives on the main looper the handler fails the request if it is still running over
 * HTTP.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.ads.common.dataservice.lives.LiveRequest;
import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.SLog;

import java.util.Collections;

import org.apache.http.NameValuePair;

class TimeoutHandler extends Handler {
	
	final LiveDataService service;
	
	TimeoutHandler(LiveDataService service, Looper looper) {
		super(looper);
		this.service=service;
	}

	@Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof LiveDataService.Session) {
            LiveDataService.Session session = (LiveDataService.Session) msg.obj;
            // Negative elapsed means onRequestStart ran but no success has been recorded; a
            // session whose start has not run still has 0 and is left alone, as is one already
            // moved to the cache, aborted or finished.
            if (session.elapsed < 0 && session.status == LiveDataService.Session.STATUS_HTTP) {
                LiveRequest liveRequest = session.request;
                service.getHttpService().abort(liveRequest,
                        service.httpCallback, true);

                ErrorCode error = null;
                // A timed-out request reports ErrorCode 205 with status -1 and no headers.
                error = new ErrorCode(205, "ad request is timeout, e.g. 5 seconds.");
                
                LiveResult response = new LiveResponse(-1, null, null, Collections.<NameValuePair> emptyList(), error);
                session.callback.onRequestFailed(liveRequest, response);
                // IDLE makes HttpRequestCallback ignore any later event for this session, since it
                // acts only on STATUS_HTTP.
                session.status = LiveDataService.Session.STATUS_IDLE;
                if (SLog.isDebug()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("fail (");
                    buf.append(liveRequest.getAdTypeName()).append(',');
                    buf.append(response.getStatusCode()).append(',');
                    buf.append(session.elapsed).append("ms");
                    buf.append(") ").append(liveRequest.getUrl());
                    SLog.d(LiveDataService.TAG, buf.toString());
                    SLog.d(LiveDataService.TAG, "    " + error);
                }
            } else {
                if (SLog.isDebug()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("tHandler (");
                    buf.append(session.request.getAdTypeName()).append(',');
                    buf.append(session.elapsed).append("ms");
                    buf.append(") ").append(session.request.getUrl());
                    SLog.d(LiveDataService.TAG, buf.toString());
                    SLog.d(LiveDataService.TAG, "    not need to abort request because request is finish");
                }
            }
        }

    }
}
