package com.tencent.ads.utility;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Drawables that the SDK's views draw themselves. */
public class DrawableUtil {
	/** A rectangle of the colour with rounded corners of the radius. */
	public static Drawable createRoundedDrawable(int argb, int radiusPx) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(argb);
		// The radius is in pixels; convert dp first with Utils.dip2px.
		drawable.setCornerRadius(radiusPx);
		return drawable;
	}
}
