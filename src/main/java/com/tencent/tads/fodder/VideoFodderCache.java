package com.tencent.tads.fodder;

import android.text.TextUtils;

import com.tencent.ads.utility.TaskExecutor;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.manager.TadConfigManager;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Cache of splash videos, named by their vid, in the app's files directory. A vid is resolved to
 * its url first; the download resumes where it was cut, as the H5 one does.
 */
public class VideoFodderCache extends ResourceCache {

	private static final VideoFodderCache instance = new VideoFodderCache();

	public static VideoFodderCache getInstance() {
		return instance;
	}

	private VideoFodderCache() {
		this.suffix = ".mp4";
		// 100 MB, that is 100 × 1024 × 1024 = 104857600 bytes.
		this.maxSize = 100L * 1024 * 1024;
		// Days become milliseconds, and 24L keeps the product in long. For example, 3 days gives
		// 259200000. A zero or negative setting falls back to 7 days.
		this.maxAge = TadConfigManager.getInstance().getCacheExpireDays() * 24L * 60 * 60 * 1000;
		if (this.maxAge <= 0L) {
			this.maxAge = 7L * 24 * 60 * 60 * 1000;
		}
		// Without a context, dir stays null and prefetch does nothing.
		if (TadUtil.CONTEXT != null) {
			this.storageRoot = TadUtil.CONTEXT.getFilesDir();
			this.dir = storageRoot.getAbsolutePath() + fileSeparator + "tad_cache" + fileSeparator + "splash_video"
					+ fileSeparator;
		}
	}

	/** The path of the vid's whole video, or null when it isn't cached. */
	public String getVideoPath(String vid) {
		FodderEntry entry = TextUtils.isEmpty(vid) ? null : FodderEntry.findByVid(vid);
		String path = getFilePath(vid);
		if (entry == null || !entry.isValid(false) || path == null || !new File(path).exists()) {
			return null;
		}
		// An entry without an md5 is taken as it is. Otherwise the file must hash to it, case
		// ignored.
		return TextUtils.isEmpty(entry.md5) || entry.md5.equalsIgnoreCase(TadUtil.getFileMd5(new File(path))) ? path
				: null;
	}

	public void prefetch(ArrayList<TadOrder> orders) {
		// The directory is made when it is missing. If that fails, nothing is fetched.
		if (TadUtil.isEmpty(orders) || dir == null || !(new File(dir).isDirectory() || new File(dir).mkdirs())) {
			return;
		}
		ArrayList<String> vids = new ArrayList<String>();
		for (TadOrder order : orders) {
			// Each vid is fetched once, and only when it is not already cached whole.
			if (!TextUtils.isEmpty(order.playVid) && !vids.contains(order.playVid) && getVideoPath(order.playVid) == null) {
				vids.add(order.playVid);
			}
		}
		for (String vid : vids) {
			TadUtil.fetchVideoUrl(vid, new IAdUtil.VideoUrlCallback() {
				@Override
				public void onVideoUrl(String vid, String url) {
					// A null url means the vid couldn't be resolved, so nothing is downloaded.
					if (url != null) {
						download(vid, url);
					}
				}
			});
		}
	}

	/** Starts the vid's download, or resumes it when the same file was cut. */
	private void download(String vid, String url) {
		FodderEntry entry = FodderEntry.findByVid(vid);
		FodderEntry pending = new FodderEntry(vid, extractMd5(url), url);
		String path = getFilePath(vid);
		if (entry == null) {
			pending.insert();
			entry = pending;
		} else if (!new File(path).exists() || !TadUtil.isEqualIgnoreCase(entry.md5, pending.md5)) {
			pending.update();
			entry = pending;
		}
		TaskExecutor.getInstance().execute(new FodderDownloader(entry, path, ResourceCache.TYPE_VIDEO));
	}
}
