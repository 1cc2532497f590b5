/*
 * Saves and loads one precached splash as a Java-serialized object in the app's files folder; each
 * save replaces the file. Both methods lock the class, so a save and a load never overlap. Any
 * failure is logged, and load then returns null, as it does when the file is missing.
 */
package com.tencent.tads.cache;

import com.tencent.ads.utility.AdNetUtils;
import com.tencent.tads.data.TadCacheSplash;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps the precached splash on disk until the next precache. */
public class SplashAdCache {
	private static final String TAG = "SplashAdCache";

	public static synchronized void save(TadCacheSplash splash) {
		ObjectOutputStream out = null;
		try {
			File file = file();
			// Creates the folder on first save; its result is ignored, and a failure shows up when
			// the stream opens.
			file.getParentFile().mkdirs();
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(splash);
		} catch (Exception e) {
			SLog.e(TAG, e);
		} finally {
			AdNetUtils.close(out);
		}
	}

	/** The precached splash, or null when there is none. */
	public static synchronized TadCacheSplash load() {
		ObjectInputStream in = null;
		try {
			File file = file();
			if (!file.exists()) {
				return null;
			}
			in = new ObjectInputStream(new FileInputStream(file));
			return (TadCacheSplash) in.readObject();
		} catch (Exception e) {
			SLog.e(TAG, e);
			return null;
		} finally {
			AdNetUtils.close(in);
		}
	}

	private static File file() {
		// Needs TadUtil.CONTEXT set; a null context throws inside the try blocks and is logged.
		return new File(TadUtil.CONTEXT.getFilesDir(), "tad_cache" + File.separator + "splash.dat");
	}
}
