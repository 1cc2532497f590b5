package com.tencent.ads.common.dataservice.http;

import com.tencent.ads.common.dataservice.DataRequest;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

/** An HTTP request: where it goes, how, with which headers, body (or none) and timeout in ms. */
public interface HttpRequest extends DataRequest {
	/**
	 * BasicHttpRequest returns getUrl() here, so overriding that changes what is sent.
	 */
	String url();

	String method();

	List<NameValuePair> headers();

	int timeout();

	/** The same stream on every call (it is marked and reset around a send), or null. */
	InputStream body();
}
