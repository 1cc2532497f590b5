package com.tencent.ads.common.dataservice.http;

import com.tencent.ads.common.dataservice.DataCallback;
import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.RequestHandler;

/**
 * Runs HTTP requests. The generic service (HttpExecutor) takes DataCallbacks (submit, cancel);
 * the live one (BasicHttpService) takes RequestHandlers (exec, abort); each refuses the other's.
 */
public interface HttpService {
	/**
	 * Throws unless overridden; the generic and live services each override only their own pair.
	 */
	default void submit(DataRequest request, DataCallback callback) {
		throw new UnsupportedOperationException("submit");
	}

	default void cancel(HttpRequest request, DataCallback<HttpRequest, HttpResponse> callback, boolean fromUser) {
		throw new UnsupportedOperationException("cancel");
	}

	/**
	 * BasicHttpService drops a second exec of a request instance still pending.
	 */
	default void exec(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> callback) {
		throw new UnsupportedOperationException("exec");
	}

	/** Drops the request's task if the callback is the one it runs for; nothing more is heard of it. */
	default void abort(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> callback, boolean interrupt) {
		throw new UnsupportedOperationException("abort");
	}
}
