package com.tencent.ads.view.wsj;

import com.tencent.ads.view.AdView;

/** One tick of the corner ads' timer: the ads follow the main video's position. */
class ViewUpdateTask implements Runnable {
	final AdSuperCornerManager manager;
	private final AdView view;

	ViewUpdateTask(AdSuperCornerManager manager, AdView view) {
		this.manager = manager;
		this.view = view;
	}

	@Override
	public void run() {
		// Hands the host's latest position to the manager on every tick.
		manager.handleAdPlay(view, view.getPlayedPosition());
	}
}
