package com.tencent.ads.common.dataservice.lives;

import com.tencent.ads.common.dataservice.RequestHandler;

/** Loads live ads: a request's answer comes from the server or the cache, as the request asks. */
public interface LiveLoader {
	/**
	 * Whether cache or server is tried first follows isReadFromCache and isFallbackToCache.
	 */
	void start(LiveRequest request, RequestHandler<LiveRequest, LiveResult> callback);

	/** Stops the request if the callback is the one it was started for; nothing more is heard of it. */
	void abort(LiveRequest request, RequestHandler<LiveRequest, LiveResult> callback, boolean interrupt);
}
