package com.tencent.ads.common.dataservice;

/** A request of a data service; its url is also its key. */
public interface DataRequest {
	/**
	 * Also names the request's cache file, which CacheService hashes.
	 */
	String getUrl();
}
