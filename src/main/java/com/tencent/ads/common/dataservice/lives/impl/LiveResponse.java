package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.common.dataservice.http.impl.HttpResponseImpl;
import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.view.ErrorCode;

import java.util.List;

import org.apache.http.NameValuePair;

/** A live answer: its status, raw body, parsed response (its result), headers and error (any may be missing). */
public class LiveResponse extends HttpResponseImpl implements LiveResult {
	private final MediaResponse result;

	public LiveResponse(int statusCode, byte[] rawData, MediaResponse result, List<NameValuePair> headers,
			ErrorCode error) {
		// The raw body goes up as the base result, so getRawData reads it back; the parsed
		// response is kept apart.
		super(statusCode, rawData, headers, error);
		this.result = result;
	}

	@Override
	public MediaResponse getResult() {
		return result;
	}

	@Override
	public ErrorCode getError() {
		// The cast holds, as the constructor only takes an ErrorCode.
		return (ErrorCode) super.getError();
	}

	@Override
	public byte[] getRawData() {
		return (byte[]) super.getResult();
	}
}
