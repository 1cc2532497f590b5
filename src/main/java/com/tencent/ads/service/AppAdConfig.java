package com.tencent.ads.service;

import android.graphics.Color;
import android.widget.ImageView;

import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.DefaultAdServiceHandler;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.view.CommonAdServiceHandler;

/** The host app's settings for the SDK. */
public class AppAdConfig implements IAdConfig {
	private static AppAdConfig instance;
	/**
	 * The defaults are MMA, rich media and H5 on, a white landing page, the SDK's landing page,
	 * the window background and center crop.
	 */
	private boolean useMma = true;
	private boolean supportRichMedia = true;
	private boolean enableH5 = true;
	private boolean useLocalImageForShare = true;
	private int landingPageBackgroundColor = Color.WHITE;
	private CommonAdServiceHandler adServiceHandler;
	private int openLandingPageWay = 1;
	private BGTYPE bgType = BGTYPE.WINDOW_BG;
	private int bgResId = 0;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

	public static synchronized AppAdConfig getInstance() {
		if (instance == null) {
			instance = new AppAdConfig();
		}
		return instance;
	}

	public boolean isUseMma() {
		return useMma;
	}

	public boolean isSupportRichMedia() {
		return supportRichMedia;
	}

	public boolean isEnableH5() {
		return enableH5;
	}

	/** How the host's background is drawn under the splash: a layout, the image, or a background. */
	public enum BGTYPE {
		LAYOUT, WINDOW_BG, VIEW_BG
	}

	/** 0 opens an ad's page in the system browser; any other way, in the SDK's landing page. */
	public int getOpenLandingPageWay() {
		return openLandingPageWay;
	}

	public BGTYPE getBGType() {
		return bgType;
	}

	/** The host's layout (BGTYPE.LAYOUT) or drawable shown under the splash; 0 for none. */
	public int getBGResId() {
		return bgResId;
	}

	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}

	/** A shared image is fetched before the share, and shared from its local copy. */
	public boolean useLocalImageForShare() {
		return useLocalImageForShare;
	}

	public int getLandingPageBackgroundColor() {
		return landingPageBackgroundColor;
	}

	/** The host's services for the SDK; the SDK's own answers stand in when the host sets none. */
	public synchronized void setAdServiceHandler(AdServiceHandler handler) {
		// Each call wraps anew, replacing the handler set before.
		adServiceHandler = new CommonAdServiceHandler(handler);
	}

	public synchronized CommonAdServiceHandler getAdServiceHandler() {
		// When none was set, the SDK's default handler is wrapped on the first call.
		if (adServiceHandler == null) {
			adServiceHandler = new CommonAdServiceHandler(new DefaultAdServiceHandler());
		}
		return adServiceHandler;
	}
}
