/*
 * Describes one live ad request: its ad type, query parameters, request id, statistics monitor and
 * the flags that choose between HTTP and cache. LiveDataService reads these through the
 * LiveRequest interface to route the request, while its HttpTask builds the actual fetch URL;
 * getUrl here gives the string that LiveDataService and its callbacks print in log lines.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.common.dataservice.http.impl.BasicHttpRequest;
import com.tencent.ads.common.dataservice.lives.LiveRequest;
import com.tencent.ads.common.dataservice.lives.LiveRequestListener;
import com.tencent.ads.network.UrlBuilder;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.service.AdConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LiveAdRequest extends BasicHttpRequest implements LiveRequest {

	private Map<String, String> extraParams;
	private AdMonitor stat;
	private String requestId;
	private boolean fallbackToCache;
	private boolean readFromCache;
	private LiveRequestListener responseValidator;
	private int adType;

	public LiveAdRequest(int adType) {
		// Starts with a null base URL, the GET method and fixed JSON headers; for ad types other
		// than 9 and 10, getUrl builds on this.url.
		super(null, "GET", null, LiveAdRequest.defaultHeaders());
		this.adType = adType;
	}

	public void setExtraParams(Map<String, String> extraParams) {
		// The given map is changed in place, so the caller's map also gains resp_type=json; a null
		// map throws NullPointerException.
		extraParams.put("resp_type", "json");
		this.extraParams = extraParams;
	}

	public void setStat(AdMonitor stat) {
		this.stat = stat;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setFallbackToCache(boolean fallbackToCache) {
		this.fallbackToCache = fallbackToCache;
	}

	public void setReadFromCache(boolean readFromCache) {
		this.readFromCache = readFromCache;
	}

	public void setResponseValidator(LiveRequestListener responseValidator) {
		this.responseValidator = responseValidator;
	}

	@Override
	public String getUrl() {
		String url=null;
		// Example: ad type 9 with vid "abc" gives "adtype=9&vid=abc&sdkversion=" followed by the
		// SDK version; without extra params the vid part reads "vid=null".
		if (adType == 9) {
			String vid = extraParams != null ? extraParams.get("vid") : null;
			url = "adtype=" + adType + "&vid=" + vid + "&sdkversion="+ NetworkUtil.getSdkVersion();
		}else if(getAdType()==10){
			url="adtype="+adType+"&sdkversion="+ NetworkUtil.getSdkVersion();
		}else {
			url = UrlBuilder.build(this.url, extraParams, true, requestId);
		}
		return url;
	}

	@Override
	public int getAdType() {
		return adType;
	}

	@Override
	public String getAdTypeName() {
		return Utils.getAdType(getAdType());
	}

	@Override
	public AdMonitor getStat() {
		return stat;
	}

	@Override
	public Map<String, String> getExtraParams() {
		return extraParams;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	@Override
	public boolean isFallbackToCache() {
		return fallbackToCache;
	}

	@Override
	public boolean isReadFromCache() {
		return readFromCache;
	}

	@Override
	public LiveRequestListener getResponseValidator() {
		return responseValidator;
	}

	private static List<NameValuePair> defaultHeaders() {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent", System
				.getProperty("http.agent")
				+ ""));
		headers.add(new BasicNameValuePair("Accept",
				"application/json"));
        return headers;
	}


	@Override
	public int getTimeout() {
		// The per-request timeout is in seconds: a value of 2 gives 2,000 ms, or 6,000 ms on a
		// slow network.
		int timeout = (int) (AdConfig.getInstance().getPerTimeout() * 1000);
		if (NetworkUtil.isSlowNetwork()) {
			timeout *= 3;
        }
		return timeout;
	}
}
