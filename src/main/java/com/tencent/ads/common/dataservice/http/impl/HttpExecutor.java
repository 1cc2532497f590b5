/*
 * Runs HTTP requests on a supplied Executor with HttpURLConnection and reports start, success or
 * failure to a per-request DataCallback. execute registers each request object in runningTasks and
 * refuses a second submission while the first is registered. The task writes any body, reads the
 * whole response into memory while publishing throttled progress, and turns the headers into
 * name-value pairs. onPostExecute delivers only while its task is still registered, so cancel,
 * which unregisters first, suppresses delivery. Any exception becomes a response that carries it
 * instead of being thrown.
 */
package com.tencent.ads.common.dataservice.http.impl;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.ads.common.dataservice.DataCallback;
import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.http.HttpRequest;
import com.tencent.ads.common.dataservice.http.HttpResponse;
import com.tencent.ads.common.dataservice.http.HttpService;
import com.tencent.ads.common.utils.AdTask;
import com.tencent.ads.common.utils.RequestBody;
import com.tencent.tads.main.SLog;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

public class HttpExecutor implements HttpService {
	
	private static final String TAG = HttpExecutor.class.getSimpleName();

    private Context context;
	private Executor executor;
	
	/**
	 * Maps each request object to its live task; the presence of this entry decides whether
	 * results are delivered.
	 */
	private final ConcurrentHashMap<HttpRequest, HttpTask> runningTasks =
			new ConcurrentHashMap<HttpRequest, HttpExecutor.HttpTask>();

    /**
     * make generic support to DataRequest
     * @param request HttpRequest
     * @param callback DataCallback
     */
    @Override
    public void submit(DataRequest request, DataCallback callback) {
        // Any DataRequest that is not an HttpRequest throws ClassCastException at this cast.
        execute((HttpRequest) request, callback);
    }

	public HttpExecutor(Context context, Executor executor) {
        this.context = context;
		this.executor = executor;
	}

    protected HttpTask createTask(HttpRequest request, DataCallback<HttpRequest, HttpResponse> callback) {
		return new HttpTask(request, callback);
	}
	
	protected boolean isDebug() {
		return SLog.isDebug();
	}
	
	protected void log(String info) {
		SLog.d(TAG, info);
	}
	
	public void execute(HttpRequest request, DataCallback<HttpRequest, HttpResponse> callback) {
		HttpTask task = createTask(request, callback);
		// putIfAbsent checks and registers atomically, so two submissions of the same request
		// start only one task; for the second, only an error is logged and its callback is never
		// called.
		HttpTask emitted = runningTasks.putIfAbsent(request, task);
		if (emitted == null) {
			task.executeOnExecutor(executor);
		} else {
            SLog.e(TAG, "cannot exec duplicate request (same instance)");
		}
	}

	@Override
	public void cancel(HttpRequest req, DataCallback<HttpRequest, HttpResponse> callback, boolean fromUser) {
		HttpTask task = runningTasks.get(req);
		// Only the callback that submitted the request can cancel it; a different callback leaves
		// the task running.
		if (task != null && task.callback == callback) {
			// Unregistering before cancelling means that if onPostExecute still runs, it finds no
			// entry and calls no callback.
			runningTasks.remove(req, task);
			task.cancel(fromUser);
		}
	}
	
	public class HttpTask extends AdTask<Void, Void, HttpResponse> {

		protected final HttpRequest request;
		protected final DataCallback<HttpRequest, HttpResponse> callback;
		protected long startTime;
		protected int responseCode;
		protected int contentLength;
		protected int receivedBytes;
		protected HttpURLConnection connection;
		
		public HttpTask(HttpRequest req, DataCallback<HttpRequest, HttpResponse> callback) {
			this.request = req;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			// The start callback runs before timing begins, so the logged duration leaves it out.
			callback.onRequestStart(request);
			startTime = SystemClock.elapsedRealtime();
		}
		
		protected String getUrl() {
			return request.url();
		}

		@Override
		public HttpResponse doInBackground(Void... params) {
			String url = getUrl();
            InputStream in = null;
			try {
                in = request.body();
                // Only a stream that supports mark is kept for the reset in finally; otherwise in
                // is cleared so that finally leaves the stream alone. A reset can fail if more
                // than 16384 bytes were read after the mark, and that failure is swallowed.
                if (in != null && in.markSupported()) {
                    in.mark(16384); // 通过mark记录inputStream的起始位置
                } else {
                    in = null;
                }

				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.setRequestMethod(request.method());
				if (request.headers() != null) {
					for (NameValuePair header : request.headers()) {
						connection.setRequestProperty(header.getName(), header.getValue());
					}
				}
				connection.setConnectTimeout(request.timeout());
				connection.setReadTimeout(request.timeout());
				connection.setUseCaches(false);

				if (request.body() != null) { // 存在post消息体，写入到输出流
					// Any method with a body (POST, PUT, ...) writes it.
					connection.setDoOutput(true);
					InputStream body = request.body();
					DataOutputStream os = new DataOutputStream(connection.getOutputStream());
					byte[] buffer = new byte[4096];
					int count;
					while (-1 != (count = body.read(buffer, 0, buffer.length))) {
						os.write(buffer, 0, count);
					}
				}
				connection.connect();

				// For an error status such as 404, HttpURLConnection makes getInputStream throw,
				// so the catch block ends the request while responseCode still holds the status
				// for the logs.
				responseCode = connection.getResponseCode();
				long len = connection.getContentLength();
				// An absent length arrives as -1 and stays -1; a length of 2048 gives a 2048-byte
				// initial buffer.
				contentLength = (int) ((len > Integer.MAX_VALUE || len < 0) ? -1 : len);
				receivedBytes = 0;

				/* read input stream to byte array */
				// an unknown length (-1) must not be used as the buffer capacity
				ByteArrayBuffer bos = new ByteArrayBuffer(Math.max(contentLength, 0));
				byte[] data = new byte[4096];
				long last = 0;
				InputStream input = connection.getInputStream();
				int count;
				// While receivedBytes is below contentLength, progress is published at most once
				// per 100 ms; once it reaches contentLength, every chunk publishes. With an
				// unknown length of -1, every chunk publishes.
				while (-1 != (count = input.read(data, 0, data.length))) {
					bos.append(data, 0, count);
					receivedBytes += count;
					if (receivedBytes >= contentLength) {
						publishProgress(); // 强制回调一次，进度100%
					} else {
						long timeNode = SystemClock.elapsedRealtime();
						if (timeNode - last > 100) {
							publishProgress();
							last = timeNode;
						}
					}
				}
				byte[] dat = bos.toByteArray();
				input.close();

				/* generate response objects */
				List<NameValuePair> responseHeaders = new ArrayList<NameValuePair>(8);
				Map<String, List<String>> headers = connection.getHeaderFields();
				for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
					if (entry.getKey() != null && entry.getValue() != null) {
						BasicNameValuePair h = new BasicNameValuePair(
								entry.getKey(), joinHeaderValues(entry.getValue()));
						responseHeaders.add(h);
					}
				}
				// Reached only after the whole body was read; createResponse is the hook that
				// subclasses override.
				return createResponse(responseCode, dat, responseHeaders);

			} catch (Exception e) {
                SLog.e(TAG, "request failed, req:" + url, e);
                // A response code of 0 plus the exception marks the failure; the responseCode
                // field may still hold the real status.
                return new HttpResponseImpl(0, null, null, e);

			} finally {
                // Runs after either return, so this line is logged for failures too.
                SLog.i(TAG, "request finish, req:" + url);
                if (in != null) {
					try {
                        in.reset();
					} catch (Exception ignored) {}
                }
				try {
                    // connection is still null when the URL could not be opened; the exception
                    // that follows is ignored.
                    connection.disconnect();
				} catch (Exception ignored) {}
			}
		}
		
		protected HttpResponse createResponse(int responseCode, byte[] entity, List<NameValuePair> responseHeaders) {
			return new HttpResponseImpl(responseCode, entity, responseHeaders, null);
		}
		
		/**
		 * Joins the values with ';', so ["a", "b"] gives "a;b"; a null or empty list yields null.
		 */
		private String joinHeaderValues(List<String> headerValues) {
			if (headerValues != null && headerValues.size() != 0) {
				StringBuilder s = null;
				for (String s1 : headerValues) {
					if (s == null) {
						s = new StringBuilder();
					} else {
						s.append(";");
					}
					s.append(s1);
				}
				return s.toString();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// Timing and status are logged only when debug logging is on; the disconnect below
			// happens either way.
			if (isDebug()) {
				long duration = SystemClock.elapsedRealtime() - startTime;
				StringBuilder sb = new StringBuilder();
				sb.append("abort (");
				sb.append(request.method()).append(',');
				sb.append(responseCode).append(',');
				sb.append(duration).append("ms");
				sb.append(") ").append(request.url());
				log(sb.toString());
				if (request.body() instanceof RequestBody) {
					RequestBody entity = (RequestBody) request.body();
					log("    " + entity.toString());
				}
			}
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {}
            }
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			// remove(request, this) succeeds only for the task that is still registered, so a
			// cancelled task delivers nothing even if the same request was resubmitted. Success or
			// failure is chosen by whether result() is null.
			if (runningTasks.remove(request, this)) {
				if (result.result() != null) {
					callback.onRequestFinish(request, result);
				} else {
					callback.onRequestFailed(request, result);
				}
				if (isDebug()) {
					long duration = SystemClock.elapsedRealtime() - startTime;
					StringBuilder sb = new StringBuilder();
                    if (result.result() != null) {
                        sb.append("finish (");
                    } else {
                        sb.append("fail (");
                    }
					sb.append(request.method()).append(',');
					sb.append(responseCode).append(',');
					sb.append(duration).append("ms");
					sb.append(") ").append(request.url());
					log(sb.toString());
					if (request.body() instanceof RequestBody) {
						RequestBody entity = (RequestBody) request.body();
						log("    " + entity.toString());
					}
                    // The error text is logged only for failures, after the summary line.
                    if (result.result() == null) {
                        log("    " + result.error());
                    }
				}
			}
		}
		
	}
	
}
