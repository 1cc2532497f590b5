package com.tencent.ads.common.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/** A request's body of text (UTF-8); it can be sent again, as it is marked and reset around a send. */
public class RequestBody extends ByteArrayInputStream {
	private final String text;

	public RequestBody(String text) {
		// ByteArrayInputStream supports mark and reset, so the same bytes can be sent again.
		super(text.getBytes(Charset.forName("UTF-8")));
		this.text = text;
	}

	@Override
	public String toString() {
		// The text, not the stream's identity, e.g. for logs.
		return text;
	}
}
