package com.tencent.ads.common.dataservice;

/** Hears a request of the live services start and end. */
public interface RequestHandler<Req, Resp> {
	void onRequestStart(Req request);

	void onRequestSuccess(Req request, Resp response);

	/**
	 * The response is passed on failure too; it may hold the error.
	 */
	void onRequestFailed(Req request, Resp response);
}
