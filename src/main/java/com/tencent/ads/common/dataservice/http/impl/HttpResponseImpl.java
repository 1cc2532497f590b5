package com.tencent.ads.common.dataservice.http.impl;

import com.tencent.ads.common.dataservice.http.HttpResponse;

import java.util.List;

import org.apache.http.NameValuePair;

/** An HTTP answer: its status, its body (the result) and headers, or the error that stopped it. */
public class HttpResponseImpl implements HttpResponse {
	private final int statusCode;
	private final byte[] data;
	private final List<NameValuePair> headers;
	private final Object error;

	public HttpResponseImpl(int statusCode, byte[] data, List<NameValuePair> headers, Object error) {
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
		this.error = error;
	}

	@Override
	public Object getResult() {
		// The raw body is the result; a null body makes BasicHttpService report failure.
		return data;
	}

	@Override
	public Object getError() {
		// Not tied to the body: an answer may hold both, and result alone decides success.
		return error;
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
