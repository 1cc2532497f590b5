package com.tencent.ads.service;

import android.net.Uri;
import android.util.Log;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.ads.view.AdRequest;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utilimpl.AdHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the SDK's errors to the exception server as JSON. */
public class ErrorReporter {

	public static void reportError(String info, int code) {
		try {
			send(new JSONObject().put("code", code).put("info", info));
		} catch (JSONException e) {
			// a string and an int always go into JSON
		}
	}

	public static void reportException(Throwable t, String where) {
		try {
			send(new JSONObject().put("where", where).put("exception", Log.getStackTraceString(t)));
		} catch (JSONException e) {
			// strings always go into JSON
		}
	}

	/** Reports an event of the SDK's (its code) for an ad or page (its id) to the log server. */
	public static void report(String id, String code) {
		// id and code are joined directly onto the log url, so that url must already end in '?' or
		// '&'. Both values are url-encoded.
		final String url = AdConfig.getInstance().getLogReportUrl() + "id=" + Uri.encode(id) + "&code=" + Uri.encode(code);
		// The ping runs on the executor, off the caller's thread.
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				AdHttpUtils.ping(url);
			}
		});
	}

	public static void reportErrorMessage(String message) {
		try {
			send(new JSONObject().put("info", message));
		} catch (JSONException e) {
			// a string always goes into JSON
		}
	}

	/** Sends the request's monitoring record to the monitor server. */
	public static void reportAdMonitor(AdMonitor monitor) {
		// The record is turned into text on the caller's thread, so a later reset or setter does
		// not change what is sent.
		final String record = monitor.toJson().toString();
		final String url = AdConfig.getInstance().getMonitorUrl();
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				AdHttpUtils.request(url, "POST", record, false);
			}
		});
	}

	/** Pings a url (a third party's monitoring url) as it is. */
	public static void reportUrl(String url) {
		PingRequest ping = new PingRequest();
		ping.setUrl(url);
		ping.setAsync(true);
		PingDispatcher.getInstance().dispatch(ping);
	}

	/** The "no ad" item of a response reached its play: its report is pinged as its exposure. */
	public static void reportAdPlay(AdResponse response, AdItem item) {
		ReportItem report = item.getReportItem();
		// The flag is set before the ping, so a second call for the same report pings nothing.
		if (report != null && !report.isReported()) {
			report.setReported(true);
			Map<String, String> params = buildExtraParams(response, item.getReportUrl());
			// This is set last, so it overrides any "t" among the ad's own parameters.
			params.put("t", "0");
			PingRequest ping = new PingRequest();
			ping.setUrl(report.getUrl());
			ping.setParams(params);
			ping.setAsync(true);
			PingDispatcher.getInstance().dispatch(ping);
		}
	}

	/**
	 * The parameters of a live request: its ad type, vid, cid and user, the client's platform and
	 * versions, and, with its request info, the info's entries (video type id, live program id).
	 */
	public static Map<String, String> buildExtraParams(AdRequest request, boolean withRequestInfo) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The request info goes in first, so the fixed keys below override any entries of the same
		// name.
		if (withRequestInfo && request.getRequestInfoMap() != null) {
			params.putAll(request.getRequestInfoMap());
		}
		params.put("adtype", String.valueOf(request.getAdType()));
		putIfSet(params, "vid", request.getVid());
		putIfSet(params, "cid", request.getCid());
		putIfSet(params, "uin", ServiceConfig.getInstance().getUin());
		putIfSet(params, "guid", ServiceConfig.getInstance().getGuid());
		params.put("pf", NetworkUtil.getPlatform());
		params.put("chid", AdSetting.getChid());
		params.put("sdkversion", NetworkUtil.getSdkVersion());
		return params;
	}

	/** The parameters of a ping of a response's ad: the response's ids and the ad's own (a query). */
	public static Map<String, String> buildExtraParams(AdResponse response, String adParams) {
		Map<String, String> params = response.pingIds();
		if (adParams != null) {
			// The "?" makes Uri read the text as a query. For a repeated name the first value is
			// used. The ad's parameters override the response's ids of the same name.
			Uri query = Uri.parse("?" + adParams);
			for (String name : query.getQueryParameterNames()) {
				params.put(name, query.getQueryParameter(name));
			}
		}
		return params;
	}

	private static void putIfSet(Map<String, String> params, String key, String value) {
		// Null and empty values are both left out.
		if (value != null && value.length() > 0) {
			params.put(key, value);
		}
	}

	private static void send(final JSONObject report) {
		final String url = AdConfig.getInstance().getExceptionUrl();
		// The post runs on the executor, and the url is read when send is called.
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				AdHttpUtils.request(url, "POST", report.toString(), false);
			}
		});
	}
}
