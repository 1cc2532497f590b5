package com.tencent.ads.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
	/** The image of the file, or null when it can't be decoded. */
	public static Bitmap decodeFile(String path) {
		try {
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
