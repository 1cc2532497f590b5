package com.tencent.ads.service;

import java.util.Map;

/**
 * A ping: its target (setUrl) and parameters, sent as a GET query or a POST form; async on the
 * task pool (else in order with the other pings), retried, and, for the SDK's own (inner) servers,
 * with the client's data.
 */
public class PingRequest {
	/** The ad's id that the ping is for (logged), not its target. */
	public String url;
	public String requestId;
	/**
	 * Set by setUrl; the url field is not the target.
	 */
	private String target;
	private Map<String, String> params;
	/**
	 * Async pings go to the task pool and may overtake one another; the others are sent in
	 * dispatch order.
	 */
	private boolean async;
	private boolean retry;
	/**
	 * Adds the client's encrypted data as the data parameter.
	 */
	private boolean inner;
	private boolean post;

	public void setUrl(String target) {
		this.target = target;
	}

	String getTarget() {
		return target;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	Map<String, String> getParams() {
		return params;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	boolean isAsync() {
		return async;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	boolean isRetry() {
		return retry;
	}

	public void setInner(boolean inner) {
		this.inner = inner;
	}

	boolean isInner() {
		return inner;
	}

	public void setPost(boolean post) {
		this.post = post;
	}

	boolean isPost() {
		return post;
	}
}
