package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.common.dataservice.cache.CacheEntry;
import com.tencent.ads.data.MediaResponse;

/**
 * A live answer as the cache holds it: when it was saved, its raw body, the request id saved with
 * it, and, once read, its parsed response (the result) or why it can't be used.
 */
public class LiveCacheEntry implements CacheEntry {
	private final long time;
	private final byte[] data;
	private final String extra;
	private final Object error;
	private final MediaResponse result;

	public LiveCacheEntry(long time, byte[] data, String extra, Object error, MediaResponse result) {
		this.time = time;
		this.data = data;
		this.extra = extra;
		this.error = error;
		this.result = result;
	}

	@Override
	public String getKey() {
		// The key is the saved request id, not the url.
		return extra;
	}

	/** A live entry's age is judged by its readers, from its time. */
	@Override
	public long getExpireTime() {
		return 0L;
	}

	@Override
	public MediaResponse result() {
		// Hidden once there is an error, even if a response was parsed; getResult gives it
		// regardless.
		return error == null ? result : null;
	}

	@Override
	public Object error() {
		return error;
	}

	public MediaResponse getResult() {
		return result;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public Object getData() {
		// The raw bytes, not result() as CacheEntry's default would give.
		return data;
	}

	@Override
	public String getExtra() {
		return extra;
	}
}
