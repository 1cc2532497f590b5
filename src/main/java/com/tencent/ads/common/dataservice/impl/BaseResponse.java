package com.tencent.ads.common.dataservice.impl;

/** A response of bytes: they are its result; its tag stands for its error when it has none. */
public class BaseResponse {
	private final byte[] dat;
	private final Object tag;

	public BaseResponse(byte[] dat, Object tag) {
		this.dat = dat;
		this.tag = tag;
	}

	public Object result() {
		return dat;
	}

	public Object error() {
		// The tag only when there are no bytes; an empty array is a result with no error.
		return dat == null ? tag : null;
	}
}
