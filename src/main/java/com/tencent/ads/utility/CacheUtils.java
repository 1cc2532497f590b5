package com.tencent.ads.utility;

import com.tencent.tads.utility.TadUtil;

import java.io.File;

/** Where fetched share images are cached: one file a url. */
public class CacheUtils {
	public static String getCachePath(String url) {
		// Named by the url's MD5, so one url always maps to one file.
		return Utils.CONTEXT.getCacheDir().getAbsolutePath() + File.separator + "ad_share" + File.separator
				+ TadUtil.toMd5(url);
	}
}
