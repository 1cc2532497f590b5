package com.tencent.tads.main;

/**
 * The SDK's services for the host app, as AdManager.getAdUtil hands them on.
 */
public interface IAdUtil {
	void addReportItem(int loid, int error);

	void startTadManager();

	/** The host's side of a splash (loid 0) or standby (loid 19) request. */
	interface ITadRequestListener {
		int retrieveLoid();

		/** The ad's view to show, or null when there is no ad. */
		void onTadReceived(ITadView view);

		android.graphics.Bitmap retrieveSplashLogo();

		/** Whether the host's home screen is ready; a click waits for it. */
		boolean isHomeReady();

		void onTadEnd(boolean success);

		/** The ad was clicked and left to its target. */
		void onTadJump();
	}

	/** Hears the play url that a vid resolves to; the url is null when it can't be had. */
	interface VideoUrlCallback {
		void onVideoUrl(String vid, String url);
	}
}
