package com.tencent.ads.view.wsj;

import com.tencent.ads.view.AdView;

/** Takes the corner ads' views away, on the main thread, from the view they were on when stopped. */
class StopLayoutTask implements Runnable {
	final AdSuperCornerManager manager;
	private final AdView adView;

	StopLayoutTask(AdSuperCornerManager manager) {
		this.manager = manager;
		// Taken at construction, so the task clears the view the ads were on when stopped.
		this.adView = manager.adView;
	}

	@Override
	public void run() {
		// Only ads that have a view are touched. Each is reset to idle, not displayed and
		// viewless, as an ended ad is.
		for (PlayInfo playInfo : manager.playInfoList) {
			SuperCornerView view = playInfo.getSuperCornerView();
			if (view != null) {
				view.stop();
				adView.removeView(view.getView());
				playInfo.setState(0);
				playInfo.setDisplayed(false);
				playInfo.setSuperCornerView(null);
			}
		}
	}
}
