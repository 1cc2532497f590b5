/*
 * Runnable for a new thread that calls AdService.getInstance().cleanUp() off the caller's thread.
 */
package com.tencent.ads.view.widget;

import com.tencent.ads.service.AdService;

class DestroyTask implements Runnable {
	
	final WidgetAdController controller;
	
	DestroyTask(WidgetAdController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		AdService.getInstance().cleanUp();
	}
}
