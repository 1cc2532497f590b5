package com.tencent.ads.common.dataservice.cache;

/** What a cache holds for a key: its data (the result on a hit), when it was saved, and a note. */
public interface CacheEntry {
	String getKey();

	long getExpireTime();

	/**
	 * Null on a miss or an unusable entry; CacheManager then reports failure.
	 */
	Object result();

	Object error();

	/** When it was saved, in ms. */
	default long getTime() {
		return 0L;
	}

	default Object getData() {
		return result();
	}

	/** What was saved with the data (the live request's id). */
	default String getExtra() {
		return null;
	}

	default Object getError() {
		return error();
	}
}
