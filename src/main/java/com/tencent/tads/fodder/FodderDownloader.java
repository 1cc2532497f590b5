/*
 * Fetches one ad resource to a local path, chosen by type. Images are copied in one stream into
 * the image cache. Video and H5 downloads resume from a FodderEntry's stored progress with an HTTP
 * Range request and write into the file at that offset. Progress is persisted after every chunk,
 * and when the stream ends on an entry with no known size, the received byte count becomes the
 * size. Timing and the outcome are reported through RequestReporter under a short type code.
 */
package com.tencent.tads.fodder;

import com.tencent.ads.utility.AdNetUtils;
import com.tencent.tads.http.RequestReporter;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FodderDownloader implements Runnable {

	private static final String TAG = "TadFodderFetcher";
	private static final int HTTP_TIMEOUT_MS = 10000;
	private static final String HTTP_HEADER_RANGE = "Range";
	private static final String HTTP_HEADER_CONNECTION = "Connection";
	private static final String HTTP_CONNECTION_KEEP_ALIVE = "Keep-Alive";

	private FodderEntry entry;
	private String url;
	private int offset;
	private String path;
	private int type;

	/**
	 * The resume offset starts at the entry's stored progress; the video and H5 paths need this
	 * constructor.
	 */
	public FodderDownloader(FodderEntry entry, String path, int type) {
		this.entry = entry;
		this.url = entry.url;
		this.offset = entry.progress;
		this.path = path;
		this.type = type;
	}

	/**
	 * No entry is set, so only the image path in run can use this constructor, since the ranged
	 * path reads entry.
	 */
	public FodderDownloader(String url, String path, int type) {
		this.url = url;
		this.path = path;
		this.type = type;
	}

	@Override
	public void run() {
		switch (type) {
		case ResourceCache.TYPE_IMAGE:
			downloadEntry();
			break;
		case ResourceCache.TYPE_VIDEO:
			downloadWithType("vi");
			break;
		case ResourceCache.TYPE_H5:
			downloadWithType("h5");
			break;
		default:
			break;
		}
	}

	private void downloadEntry() {
		// Skips the download whenever any file already exists at path.
		if (!TadUtil.fileExists(path)) {
			RequestReporter reporter = new RequestReporter("im");
			if (reporter != null) {
				reporter.start();
			}
			SLog.d(TAG, "start to download:" + url);
			InputStream is = AdNetUtils.openStream(url);
			if (is != null) {
				if (reporter != null) {
					reporter.reportElapsed();
				}
				ImageResourceCache.getInstance().saveStream(is, path);
				SLog.d(TAG, "finish to download:" + url);
			} else {
				SLog.d(TAG, "failed to download:" + url);
				if (reporter != null) {
					reporter.reportFailure();
				}
			}
		}
	}

	private void downloadWithType(String type) {
		// Because && binds tighter than ||, this returns when the entry already holds its full
		// known size, or separately when the offset is negative.
		if (entry.size > 0 && entry.size == entry.progress || offset < 0) {
			return;
		}

		URL downloadUrl = null;
		try {
			downloadUrl = new URL(url);
		} catch (Throwable t) {
			return;
		}

		SLog.d(TAG, "start to download:" + url);
		long startTime = 0L;
		InputStream inputStream = null;
		RequestReporter reporter = new RequestReporter(type);
		reporter.start();
		try {
			startTime = System.currentTimeMillis();
			HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(HTTP_TIMEOUT_MS);
			// resume from the bytes already written
			connection.addRequestProperty(HTTP_HEADER_RANGE, "bytes=" + offset + "-");
			connection.setRequestProperty(HTTP_HEADER_CONNECTION, HTTP_CONNECTION_KEEP_ALIVE);
			connection.connect();
			final int responseCode = connection.getResponseCode();
			SLog.d(TAG, "code:" + responseCode + " with url:" + url);
			// Any 2xx or 3xx code is accepted, including 200. A server that ignores Range sends
			// the whole body (200), which is then written from the start.
			if (responseCode < 0 || responseCode >= 400) {
				SLog.d(TAG, "failed to download:" + url);
				reporter.reportFailure();
				return;
			}
			// Resetting both the local offset and entry.progress keeps writeStream's seek and the
			// progress count aligned with a full body. With offset 4096, the body would otherwise
			// land after 4096 stale bytes and progress would overshoot size.
			if (responseCode == HttpURLConnection.HTTP_OK && offset > 0) {
				offset = 0;
				entry.progress = 0;
			}

			inputStream = connection.getInputStream();
			this.writeStream(inputStream);
			// Time is added even when the body ended short, so the entry's time sums every
			// attempt.
			this.entry.addDownloadTime(System.currentTimeMillis() - startTime);
			// Success needs progress to equal size; writeStream sets size from progress when it
			// was 0.
			if (entry.progress == entry.size) {
				SLog.d(TAG, "finish to download:" + url);
				reporter.report(entry.time);
			} else {
				SLog.d(TAG, "failed to download:" + entry.progress + "-"
						+ entry.size + "-" + url);
				reporter.reportFailure();
			}
		} catch (IOException ioe) {
			SLog.e(TAG, ioe);
		} finally {
			AdNetUtils.close(inputStream);
		}
	}

	private void writeStream(InputStream in) {
		final int len = 1024;
		byte[] buffer = new byte[len];
		RandomAccessFile file = null;
		try {
			// Mode rwd writes content to the device synchronously on each write; if the file
			// cannot be opened the download stops without a report.
			file = new RandomAccessFile(path, "rwd");
		} catch (FileNotFoundException ignore) {
			return;
		}
		try {
			// Seeking to the offset places resumed bytes right after those already on disk.
			file.seek(offset);

			int readed = 0;
			boolean isVideo = (this.type == ResourceCache.TYPE_VIDEO);
			boolean allNetworkAd = AdConfig.getInstance().isAllNetworkAd();
			// video downloads only continue on tablets or when allowed on all networks
			while (!isVideo || TadUtil.isTablet() || allNetworkAd) {
				// Each chunk of up to 1024 bytes is written and then its progress persisted, so a
				// later run resumes after the last written chunk.
				readed = in.read(buffer, 0, len);
				if (readed != -1) {
					file.write(buffer, 0, readed);
					this.entry.progress += readed;
					this.entry.updateProgress();
				} else {
					break;
				}
			}

			// Only a stream read to its end on an entry with size 0 sets the size, which is saved
			// with a full row update.
			if (readed == -1 && this.entry.size == 0) {
				this.entry.size = this.entry.progress;
				this.entry.update();
			}

			SLog.d("Progress: " + this.entry.progress);
		} catch (Throwable ignore) {
		} finally {
			AdNetUtils.close(file);
		}
	}
}
