/*
 * Shows a corner ad's image creative: the constructor adds one ImageView stretched to fill the
 * view, play decodes the material's file into it, and stop clears it.
 */
package com.tencent.ads.view.wsj;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.tencent.ads.utility.BitmapUtil;

/** A corner ad's image, from its material's file, filling the view. */
class ImageSuperCornerView extends SuperCornerView {
	private final ImageView image;

	ImageSuperCornerView(Context context) {
		super(context);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	void play() {
		Bitmap bitmap = BitmapUtil.decodeFile(playInfo.getCreativeItem().getMaterialItem().getFile().getPath());
		// A null from the decoder is turned into an exception, the way play signals that the
		// creative can't be shown.
		if (bitmap == null) {
			throw new IllegalStateException("no image for " + playInfo.getCreativeUrl());
		}
		image.setImageBitmap(bitmap);
	}

	@Override
	void stop() {
		// Dropping the bitmap leaves the view blank until the next play decodes the file again.
		image.setImageBitmap(null);
	}

	/** An image has nothing to hold. */
	@Override
	void pause() {
	}

	@Override
	void resume() {
	}
}
