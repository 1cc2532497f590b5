package com.tencent.ads.view.wsj;

import com.tencent.ads.view.AdView;

/** A corner ad's view ended (its video finished or failed): it is stopped and taken away. */
class SuperCornerAdListener {
	final AdSuperCornerManager manager;
	private final PlayInfo playInfo;
	private final AdView parent;
	private final SuperCornerView view;

	SuperCornerAdListener(AdSuperCornerManager manager, PlayInfo playInfo, AdView parent, SuperCornerView view) {
		this.manager = manager;
		this.playInfo = playInfo;
		this.parent = parent;
		this.view = view;
	}

	void onAdEnd() {
		// Posted to the main handler, because the end comes from player callbacks and views may
		// only be removed on the main thread.
		manager.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// If the view was already replaced or taken away (by a stop or an earlier end),
				// this late end does nothing. A newer view is never torn down.
				if (playInfo.getSuperCornerView() != view) {
					return;
				}
				view.stop();
				parent.removeView(view.getView());
				playInfo.setState(0);
				playInfo.setDisplayed(false);
				playInfo.setSuperCornerView(null);
			}
		});
	}
}
