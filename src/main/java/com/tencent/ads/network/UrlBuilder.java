package com.tencent.ads.network;

import android.net.Uri;

import java.util.Map;

/** Builds a request's url: the base, then its parameters and its request id as a query. */
public class UrlBuilder {
	/**
	 * @param encode whether the values are url-encoded
	 * @param requestId added as "requestid" when there is one
	 */
	public static String build(String baseUrl, Map<String, String> params, boolean encode, String requestId) {
		// A null base counts as an empty one.
		StringBuilder url = new StringBuilder(baseUrl == null ? "" : baseUrl);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				append(url, param.getKey(), param.getValue(), encode);
			}
		}
		if (requestId != null && requestId.length() > 0) {
			append(url, "requestid", requestId, encode);
		}
		return url.toString();
	}

	private static void append(StringBuilder url, String key, String value, boolean encode) {
		// The first parameter gets '?'. Later ones get '&' unless the url already ends in '?' or
		// '&'. For example, "a" with x=1 and y=2 gives "a?x=1&y=2", and "a?" with x=1 gives
		// "a?x=1".
		if (url.length() > 0 && url.indexOf("?") < 0) {
			url.append('?');
		} else if (url.length() > 0 && url.charAt(url.length() - 1) != '?' && url.charAt(url.length() - 1) != '&') {
			url.append('&');
		}
		// Keys are never encoded. The parameters follow the map's iteration order.
		url.append(key).append('=').append(encode ? Uri.encode(String.valueOf(value)) : value);
	}
}
