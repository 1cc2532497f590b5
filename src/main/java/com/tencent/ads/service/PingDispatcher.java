/*
 * Sends pings off the caller's thread. Async ones go to the shared task pool; the rest are posted
 * to a Handler on the worker looper, so they go out one at a time in posting order. send builds a
 * query from the params, the request id and, for inner pings, the encrypted client data. It sends
 * that as a POST body or a GET query, with up to three tries when asked.
 */
package com.tencent.ads.service;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.ads.common.utils.ThreadUtils;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utilimpl.AdHttpUtils;
import com.tencent.tads.utility.TadUtil;

import java.util.Map;

/**
 * Sends the live ads' pings (PingRequest), never on the caller's thread: async ones on the task
 * pool, the others one after another on the SDK's worker thread. A failed one is tried up to three
 * times when it asks.
 */
public class PingDispatcher {
	private static final String TAG = "PingDispatcher";
	private static final int TRIES = 3;
	private static PingDispatcher instance;
	private final Handler serial = new Handler(ThreadUtils.getWorkerLooper());

	public static synchronized PingDispatcher getInstance() {
		if (instance == null) {
			instance = new PingDispatcher();
		}
		return instance;
	}

	public void dispatch(final PingRequest ping) {
		// A ping without a target is logged by its url field and dropped before anything is
		// queued.
		if (TextUtils.isEmpty(ping.getTarget())) {
			SLog.w(TAG, "no target for the ping of " + ping.url);
			return;
		}
		Runnable send = new Runnable() {
			@Override
			public void run() {
				send(ping);
			}
		};
		if (ping.isAsync()) {
			TaskExecutor.getInstance().execute(send);
		} else {
			serial.post(send);
		}
	}

	private void send(PingRequest ping) {
		Uri.Builder query = new Uri.Builder();
		if (ping.getParams() != null) {
			for (Map.Entry<String, String> param : ping.getParams().entrySet()) {
				query.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		if (ping.requestId != null) {
			query.appendQueryParameter("requestid", ping.requestId);
		}
		if (ping.isInner()) {
			query.appendQueryParameter("data", TadUtil.getEncryptedParams());
		}
		// getEncodedQuery gives null when nothing was appended, which below means an empty body or
		// no query at all.
		String params = query.build().getEncodedQuery();
		String target = ping.getTarget();
		for (int tried = 0; tried < (ping.isRetry() ? TRIES : 1); tried++) {
			boolean sent;
			if (ping.isPost()) {
				sent = AdHttpUtils.request(target, "POST", params == null ? "" : params, false);
			} else {
				sent = AdHttpUtils.ping(params == null ? target : target + (target.contains("?") ? "&" : "?") + params);
			}
			if (sent) {
				return;
			}
		}
		SLog.w(TAG, "ping failed: " + target);
	}
}
