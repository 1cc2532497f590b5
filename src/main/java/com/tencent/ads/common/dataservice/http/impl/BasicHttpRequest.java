/*
 * An HTTP request that holds its url, method, body and headers. A subclass can change what is sent
 * by overriding getUrl or getTimeout.
 */
package com.tencent.ads.common.dataservice.http.impl;

import com.tencent.ads.common.dataservice.http.HttpRequest;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

/** An HTTP request; a subclass's url and timeout (getUrl, getTimeout) are the ones sent. */
public class BasicHttpRequest implements HttpRequest {
	/**
	 * 30 000 ms, or 30 s.
	 */
	private static final int DEFAULT_TIMEOUT = 30 * 1000;
	/**
	 * Not final, so a subclass can set it again after construction.
	 */
	protected String url;
	private final String method;
	private final InputStream body;
	private final List<NameValuePair> headers;

	public BasicHttpRequest(String url, String method, InputStream body, List<NameValuePair> headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}

	@Override
	public String getUrl() {
		return url;
	}

	/** In ms. */
	public int getTimeout() {
		return DEFAULT_TIMEOUT;
	}

	/**
	 * Goes through getUrl rather than the field, so an override is what gets sent.
	 */
	@Override
	public String url() {
		return getUrl();
	}

	/**
	 * Goes through getTimeout, so a subclass's timeout replaces the 30 s default.
	 */
	@Override
	public int timeout() {
		return getTimeout();
	}

	@Override
	public String method() {
		return method;
	}

	@Override
	public List<NameValuePair> headers() {
		return headers;
	}

	@Override
	public InputStream body() {
		return body;
	}
}
