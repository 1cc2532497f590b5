package com.tencent.ads.common.dataservice.lives;

import com.tencent.ads.common.dataservice.http.HttpRequest;
import com.tencent.ads.service.AdMonitor;

import java.util.Map;

/** A live ad request: its ad type, parameters, id, cache use, and who checks its answer. */
public interface LiveRequest extends HttpRequest {
	int getAdType();

	String getAdTypeName();

	AdMonitor getStat();

	Map<String, String> getExtraParams();

	/**
	 * Saved with a cached body as its extra and read back through getExtra.
	 */
	String getRequestId();

	/** Whether a failed answer is taken from the cache instead. */
	boolean isFallbackToCache();

	/** Whether the cache is read before the server. */
	boolean isReadFromCache();

	/**
	 * Its validate runs off the main thread before the answer is told.
	 */
	LiveRequestListener getResponseValidator();
}
