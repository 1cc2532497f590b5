package com.tencent.ads.common.dataservice.http.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.ads.common.dataservice.RequestHandler;
import com.tencent.ads.common.dataservice.http.HttpRequest;
import com.tencent.ads.common.dataservice.http.HttpResponse;
import com.tencent.tads.main.SLog;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.http.NameValuePair;

/**
 * The live requests' HTTP service: each request runs as a Task (one HTTP attempt of the
 * executor's HttpTask, which a subclass may repeat) on the executor; its start is told at once
 * and its answer on the main thread, unless it was aborted.
 */
public class BasicHttpService extends HttpExecutor {
	private static final String TAG = "BasicHttpService";
	private final Executor executor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One pending task per request; an entry leaves on its answer or on abort.
	 */
	private final ConcurrentHashMap<HttpRequest, Task> tasks = new ConcurrentHashMap<HttpRequest, Task>();

	public BasicHttpService(Context context, Executor executor) {
		super(context, executor);
		this.executor = executor;
	}

	protected Task createTask(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> callback) {
		return new Task(request, callback);
	}

	@Override
	public void exec(final HttpRequest request, final RequestHandler<HttpRequest, HttpResponse> callback) {
		final Task task = createTask(request, callback);
		// A duplicate gets no callback at all, and the first run goes on untouched.
		if (tasks.putIfAbsent(request, task) != null) {
			SLog.e(TAG, "cannot exec duplicate request (same instance)");
			return;
		}
		// Told on the caller's thread, before the work is queued.
		callback.onRequestStart(request);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// execute never returns null, so the answer below needs no null check.
				final HttpResponse response = task.execute();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only if this very task is still registered: an aborted request, or one
						// executed again since, gets no answer from this run.
						if (tasks.remove(request, task)) {
							// A null result (no body, or an error) is a failure whatever the
							// status.
							if (response.getResult() != null) {
								callback.onRequestSuccess(request, response);
							} else {
								callback.onRequestFailed(request, response);
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void abort(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> callback, boolean interrupt) {
		Task task = tasks.get(request);
		// Compared by identity: an abort from another callback does nothing.
		if (task != null && task.handler == callback) {
			// Removed first, so if the attempt still finishes, its answer is dropped at the remove
			// above.
			tasks.remove(request, task);
			task.cancel(interrupt);
		}
	}

	/** One live request: its url (buildUrl) and how its answer is read (parseResponse). */
	public class Task extends HttpTask {
		final RequestHandler<HttpRequest, HttpResponse> handler;

		public Task(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> callback) {
			super(request, null);
			this.handler = callback;
		}

		protected String buildUrl() {
			return request.url();
		}

		@Override
		protected String getUrl() {
			return buildUrl();
		}

		/** One HTTP attempt; never null: a failure is an answer with no result and the exception. */
		public HttpResponse execute(Void... params) {
			// Timed from this attempt's start, not from when exec was called.
			startTime = SystemClock.elapsedRealtime();
			return doInBackground(params);
		}

		@Override
		protected HttpResponse createResponse(int status, byte[] rawData, List<NameValuePair> headers) {
			return parseResponse(status, rawData, headers);
		}

		protected HttpResponse parseResponse(int status, byte[] rawData, List<NameValuePair> headers) {
			// No error here; a subclass may read the body into a richer answer.
			return new HttpResponseImpl(status, rawData, headers, null);
		}
	}
}
