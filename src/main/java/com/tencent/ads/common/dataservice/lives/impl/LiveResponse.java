package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.view.ErrorCode;

import java.util.List;

import org.apache.http.NameValuePair;

/** A live answer: its status, raw body, parsed response, headers and error (any may be missing). */
public class LiveResponse implements LiveResult {
	private final int statusCode;
	private final byte[] rawData;
	private final MediaResponse result;
	private final List<NameValuePair> headers;
	private final ErrorCode error;

	public LiveResponse(int statusCode, byte[] rawData, MediaResponse result, List<NameValuePair> headers,
			ErrorCode error) {
		this.statusCode = statusCode;
		this.rawData = rawData;
		this.result = result;
		this.headers = headers;
		this.error = error;
	}

	@Override
	public MediaResponse getResult() {
		return result;
	}

	@Override
	public ErrorCode getError() {
		return error;
	}

	@Override
	public byte[] getRawData() {
		return rawData;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public List<NameValuePair> getHeaders() {
		return headers;
	}
}
