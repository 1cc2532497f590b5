package com.tencent.ads.common.dataservice;

/** Hears a request of the generic services (HTTP, cache) start and end. */
public interface DataCallback<Req, Resp> {
	void onRequestStart(Req request);

	void onRequestFinish(Req request, Resp response);

	/**
	 * The response is passed on failure too; it may hold why.
	 */
	void onRequestFailed(Req request, Resp response);
}
