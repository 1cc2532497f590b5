/*
 * Cache record that hands the bytes and tag to BaseResponse and keeps the cache key and expiry
 * time that CacheEntry reports; nothing changes them after construction.
 */
package com.tencent.ads.common.dataservice.cache.impl;

import com.tencent.ads.common.dataservice.cache.CacheEntry;
import com.tencent.ads.common.dataservice.impl.BaseResponse;

public class CacheResponse extends BaseResponse implements CacheEntry {
	
	private long expireTime;
	private String key;
	
	public CacheResponse(long expireTime, byte[] dat, String key, Object tag) {
		super(dat, tag);
		this.expireTime = expireTime;
		this.key = key;
	}

	/**
	 * @return the key
	 */
	@Override
	public String getKey() {
		return key;
	}

	/**
	 * @return the expireTime
	 */
	@Override
	public long getExpireTime() {
		return expireTime;
	}
	
}
