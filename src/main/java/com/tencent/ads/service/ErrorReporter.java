package com.tencent.ads.service;

import android.net.Uri;
import android.util.Log;

import com.tencent.ads.utility.TaskExecutor;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utilimpl.AdHttpUtils;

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
		final String url = AdConfig.getInstance().getLogReportUrl() + "id=" + Uri.encode(id) + "&code=" + Uri.encode(code);
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				AdHttpUtils.ping(url);
			}
		});
	}

	private static void send(final JSONObject report) {
		final String url = AdConfig.getInstance().getExceptionUrl();
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				AdHttpUtils.request(url, "POST", report.toString(), false);
			}
		});
	}
}
