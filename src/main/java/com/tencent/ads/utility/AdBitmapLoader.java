package com.tencent.ads.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/** Loads the SDK's images from its assets; null when an image is missing. */
public class AdBitmapLoader {
	public static Bitmap loadBitmap(String assetPath) {
		InputStream in = null;
		try {
			in = Utils.CONTEXT.getAssets().open(assetPath);
			// A missing asset throws and gives null; data that isn't an image gives null too.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			AdNetUtils.close(in);
		}
	}

	/** The image scaled by the factor, or null when it is missing. */
	public static Drawable loadDrawable(String assetPath, float scale) {
		Bitmap bitmap = loadBitmap(assetPath);
		if (bitmap == null) {
			return null;
		}
		// At least one pixel each way: a 3-pixel side at 0.1 rounds to 0 and is raised to 1, since
		// createScaledBitmap refuses zero.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return new BitmapDrawable(Utils.CONTEXT.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
	}
}
