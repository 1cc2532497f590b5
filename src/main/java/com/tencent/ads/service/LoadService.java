/*
 * Downloads an image on the shared task pool and passes the decoded bitmap, or null, to the load's
 * listener on that pool thread rather than the main thread. fetch streams the body into a ".part"
 * file beside the url's cache path, renames it into place once complete, then decodes it.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.ads.utility.AdNetUtils;
import com.tencent.ads.utility.CacheUtils;
import com.tencent.ads.utility.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Fetches images off the main thread into the share cache (CacheUtils.getCachePath). */
public class LoadService {
	private static LoadService instance;

	public static synchronized LoadService getInstance() {
		if (instance == null) {
			instance = new LoadService();
		}
		return instance;
	}

	/**
	 * The listener is read only after the fetch, so one set while the fetch runs is still called.
	 */
	public void loadImage(final ImageLoad load) {
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = fetch(load.getUrl());
				if (load.getLoadListener() != null) {
					load.getLoadListener().onReceived(bitmap);
				}
			}
		});
	}

	/** The image, written whole to its cache file first; null when it can't be had. */
	private static Bitmap fetch(String url) {
		File file = new File(CacheUtils.getCachePath(url));
		File part = new File(file.getPath() + ".part");
		InputStream in = AdNetUtils.openStream(url);
		FileOutputStream out = null;
		try {
			if (in == null) {
				return null;
			}
			file.getParentFile().mkdirs();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			// The rename comes only after the stream ends and the file is closed, so this method
			// never leaves a partial download at the cache path; a failed rename gives null.
			return part.renameTo(file) ? BitmapFactory.decodeFile(file.getPath()) : null;
		} catch (Exception e) {
			part.delete();
			return null;
		} finally {
			AdNetUtils.close(in);
			AdNetUtils.close(out);
		}
	}
}
