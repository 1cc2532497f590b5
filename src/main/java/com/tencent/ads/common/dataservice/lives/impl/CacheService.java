package com.tencent.ads.common.dataservice.lives.impl;

import android.content.Context;

import com.tencent.ads.common.dataservice.DataCallback;
import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.RequestHandler;
import com.tencent.ads.common.dataservice.cache.CacheEntry;
import com.tencent.ads.common.dataservice.cache.impl.CacheManager;
import com.tencent.ads.common.utils.ThreadUtils;
import com.tencent.ads.utility.AdNetUtils;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The live answers kept on disk, one file a request url: the save time, the request id and the
 * body. A lookup reads and checks (parseCache) the entry off the main thread.
 */
public class CacheService extends CacheManager {
	private static final String TAG = "CacheService";
	private final File dir;

	public CacheService(Context context) {
		super(ThreadUtils.getWorkerLooper());
		// Under the app's cache dir, which the system may clear at any time.
		dir = new File(context.getCacheDir(), "ad_live_cache");
	}

	/** What the stored entry gives the request; as stored unless a subclass reads it further. */
	protected CacheEntry parseCache(DataRequest request, CacheEntry raw) {
		return raw;
	}

	private File file(DataRequest request) {
		// The MD5 of the url makes any url a valid file name; the same url always overwrites the
		// same file.
		return new File(dir, TadUtil.toMd5(request.getUrl()));
	}

	@Override
	protected CacheEntry load(DataRequest request) {
		DataInputStream in = null;
		try {
			File file = file(request);
			if (!file.exists()) {
				// A missing file is a miss: no data and no error, so it is reported as failed
				// without a log.
				return new LiveCacheEntry(0L, null, null, null, null);
			}
			in = new DataInputStream(new FileInputStream(file));
			// Read in put's order: long time, UTF extra, int length, then the bytes.
			long time = in.readLong();
			String extra = in.readUTF();
			// A negative length throws here and a short file throws in readFully; both become an
			// error entry.
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return parseCache(request, new LiveCacheEntry(time, data, extra, null, null));
		} catch (Exception e) {
			SLog.e(TAG, e);
			// Time 0 and no data, so nothing of a broken file reaches a reader.
			return new LiveCacheEntry(0L, null, null, e, null);
		} finally {
			AdNetUtils.close(in);
		}
	}

	public void put(DataRequest request, byte[] data, String extra, long time) {
		DataOutputStream out = null;
		try {
			// Made on every put, as the cache dir may have been cleared since.
			dir.mkdirs();
			// Overwrites any earlier entry; a write stopped midway leaves a file load reports as
			// an error.
			out = new DataOutputStream(new FileOutputStream(file(request)));
			out.writeLong(time);
			// A null extra is stored as "", so it reads back as "", not null.
			out.writeUTF(extra == null ? "" : extra);
			out.writeInt(data.length);
			out.write(data);
		} catch (Exception e) {
			SLog.e(TAG, e);
		} finally {
			AdNetUtils.close(out);
		}
	}

	/** The request's entry: success when it has a result, failed otherwise (a miss included). */
	public void exec(DataRequest request, final RequestHandler<DataRequest, CacheEntry> callback) {
		// Only the name differs: finish is told as success, failure as failure.
		exec(request, new DataCallback<DataRequest, CacheEntry>() {
			@Override
			public void onRequestStart(DataRequest request) {
				callback.onRequestStart(request);
			}

			@Override
			public void onRequestFinish(DataRequest request, CacheEntry entry) {
				callback.onRequestSuccess(request, entry);
			}

			@Override
			public void onRequestFailed(DataRequest request, CacheEntry entry) {
				callback.onRequestFailed(request, entry);
			}
		});
	}
}
