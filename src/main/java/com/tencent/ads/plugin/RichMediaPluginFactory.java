package com.tencent.ads.plugin;

import android.content.Context;
import android.view.View;

import com.tencent.ads.mraid.MraidAdView;
import com.tencent.tads.main.AdServiceHandler;

/** Makes the view that shows a rich media (H5) ad for its host. */
public class RichMediaPluginFactory {
	/**
	 * @param data the ad's data for the page; none for a splash
	 * @param isSplash whether the ad is a splash
	 * @param isFullScreen whether the page fills the screen
	 */
	public static View createAdView(Context context, RichMediaAdView host, Object data, AdServiceHandler handler,
			boolean isSplash, boolean isFullScreen) {
		// Every ad gets an MraidAdView. It loads nothing until loadRichAdUrl is called.
		return new MraidAdView(context, host, handler);
	}
}
