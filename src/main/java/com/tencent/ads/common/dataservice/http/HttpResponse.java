package com.tencent.ads.common.dataservice.http;

import java.util.List;

import org.apache.http.NameValuePair;

/** An HTTP answer: its result on success, else its error (an exception or an ErrorCode). */
public interface HttpResponse {
	Object getResult();

	Object getError();

	int getStatusCode();

	List<NameValuePair> getHeaders();

	/**
	 * Same values under the names cache entries and BaseResponse use.
	 */
	default Object result() {
		return getResult();
	}

	default Object error() {
		return getError();
	}
}
