package com.tencent.ads.common.dataservice.lives;

import com.tencent.ads.common.dataservice.http.HttpResponse;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.view.ErrorCode;

/** The answer of a live request: the parsed response, or why there is none; and its raw body. */
public interface LiveResult extends HttpResponse {
	@Override
	MediaResponse getResult();

	@Override
	ErrorCode getError();

	/**
	 * The body as received, kept even when getResult is null.
	 */
	byte[] getRawData();
}
