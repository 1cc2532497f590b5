package com.tencent.ads.utility;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdNetUtils {
	/**
	 * 30 s for connecting and 30 s for each read.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/** Opens a GET of the url, or gives null when it fails. */
	public static InputStream openStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// An error status makes getInputStream throw, so it too gives null.
			return conn.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoded only after every byte is read, so a UTF-8 character split across reads stays
			// whole.
			return out.toString("UTF-8");
		} finally {
			// Closed even when reading throws.
			close(in);
		}
	}

	public static void closeConnection(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}
}
