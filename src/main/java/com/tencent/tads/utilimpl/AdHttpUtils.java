/*
 * Sends HTTP requests over HttpURLConnection. postJson posts a JSON body and returns the response
 * text, retrying only on socket timeouts. request sends a GET or a JSON POST, which can be
 * gzip-compressed, and reports only whether the status code was below 400. ping is request as a
 * bare GET. Each call opens its own connection and closes it in a finally block, so calls share no
 * state.
 */
package com.tencent.tads.utilimpl;

import com.tencent.ads.utility.AdNetUtils;
import com.tencent.tads.main.SLog;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class AdHttpUtils {

	static final String TAG = "AdHttpUtils";

	/**
	 * Returns null when url or data is null, when any non-timeout error occurs, or when every
	 * attempt times out. timeOut, in milliseconds, is used for both the connect and the read
	 * timeout.
	 */
	public static String postJson(String url, String data, int timeOut) {
		String result = null;
		if (url == null || data == null) {
			return result;
		}

		HttpURLConnection conn = null;
		try {
			URL targetUrl = new URL(url);
			int retryTimes = 0;
			int maxTimes = 3;
			boolean isSuccess = false;
			// A timeout while retryTimes is below maxTimes bumps the counter and loops, so up to
			// four attempts are made. Attempts at retryTimes 0, 1 and 2 retry, and a timeout at 3
			// sets the flag that ends the loop with result still null. Any other Throwable leaves
			// the loop through the outer catch without a retry.
			do {
				try {
					conn = (HttpURLConnection) targetUrl.openConnection();
					conn.setInstanceFollowRedirects(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Accept", "application/json");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setConnectTimeout(timeOut);
					conn.setReadTimeout(timeOut);
					conn.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(conn
							.getOutputStream());
					wr.write(data.getBytes());
					wr.flush();
					// response
					InputStream inputStream = conn.getInputStream();
					if (inputStream != null) {
						result = AdNetUtils.readStream(inputStream);
					}
					// A completed read leaves the loop at once, and the finally below closes the
					// connection.
					break;
				} catch (SocketTimeoutException e) {
					// The timed-out connection is closed before the next pass opens a fresh one
					// from the same URL.
					AdNetUtils.closeConnection(conn);
					if (retryTimes < maxTimes) {
						SLog.d(TAG, "retryTimes " + retryTimes);
						retryTimes++;
					} else {
						isSuccess = true;
					}
				}
			} while (!isSuccess);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			AdNetUtils.closeConnection(conn);
		}
		return result;
	}

	public static boolean ping(String url) {
		return request(url, "GET", "", false);
	}

	/**
	 * Returns true only when a status from 0 to 399 comes back. Any exception, including a
	 * malformed url, yields false. A method other than "post" (compared case-insensitively) is
	 * sent as GET and param is ignored. A POST with a null param sends no body. Timeouts are fixed
	 * at 30 seconds.
	 */
	public static boolean request(String url, String method, String param,
			boolean isGzip) {
		HttpURLConnection urlConn = null;
		try {

			URL targetUrl = new URL(url);
			urlConn = (HttpURLConnection) targetUrl.openConnection();
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setConnectTimeout(30 * 1000);
			urlConn.setReadTimeout(30 * 1000);
			if ("post".equalsIgnoreCase(method)) {
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Accept", "application/json");
				urlConn.setRequestProperty("Charset", "UTF-8");
				urlConn.setRequestProperty("Content-Type", "application/json");

				if (param != null) {

					urlConn.setDoOutput(true);
					DataOutputStream wr;

					if (isGzip) {
						urlConn.setRequestProperty("Content-Encoding", "gzip");
						wr = new DataOutputStream(urlConn.getOutputStream());
						SLog.d("post:", param);
						GZIPOutputStream gZipOutStream = new GZIPOutputStream(
								wr);
						gZipOutStream.write(param.getBytes());
						gZipOutStream.flush();
						// flush does not write the gzip trailer, so the gzip stream is passed to
						// AdNetUtils.close before the response is requested.
						AdNetUtils.close(gZipOutStream);
					} else {
						wr = new DataOutputStream(urlConn.getOutputStream());
						SLog.d("post:", param);
						wr.write(param.getBytes());
						wr.flush();
					}
				}

			} else {
				urlConn.setRequestMethod("GET");
			}

			urlConn.connect();
			int statusCode = urlConn.getResponseCode();

			/*
			 * Process the response
			 */
			if (statusCode > -1 && statusCode < 400) {
				SLog.d(TAG, "ping success: " + targetUrl);
				return true;
			} else {
				SLog.d(TAG, "ping failed: " + targetUrl);
			}
			return false;
		} catch (Throwable e) {
			SLog.d(TAG, "ping exception: " + e.getMessage());
			return false;
		} finally {
			AdNetUtils.closeConnection(urlConn);
		}
	}
}
