/*
 * Streams a patch from a url into a ".part" file next to AdPatchManager's new patch path, and
 * installs it only when the file's MD5 matches the expected one, ignoring case.
 */
package com.tencent.ads.service;

import com.tencent.ads.utility.AdNetUtils;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.main.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PatchDownloader {
	private static final String TAG = "PatchDownloader";

	/**
	 * Downloads the patch and, only when its MD5 is the given one, makes it AdPatchManager's new
	 * patch file.
	 */
	public static boolean downloadPatch(String url, String md5) {
		String path = AdPatchManager.getInstance(Utils.CONTEXT).getNewPatchFilePath();
		File file = new File(path + ".part");
		InputStream in = AdNetUtils.openStream(url);
		FileOutputStream out = null;
		try {
			if (in != null) {
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
		} catch (IOException e) {
			SLog.e(TAG, e);
		} finally {
			AdNetUtils.close(in);
			AdNetUtils.close(out);
		}
		// A .part file that can't be read gives a null MD5, so the check fails; a successful
		// rename moves the file away, so the delete below only removes a rejected download.
		boolean valid = md5.equalsIgnoreCase(Utils.toMd5(file)) && file.renameTo(new File(path));
		file.delete();
		return valid;
	}
}
