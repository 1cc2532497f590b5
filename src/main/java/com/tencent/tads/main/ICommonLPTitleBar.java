package com.tencent.tads.main;

import android.view.View;

/**
 * The landing page's title bar, as AdManager.getCommonLPTitleBar hands it on: its views are tagged
 * with what a click on them does, and it follows the page's load.
 */
public interface ICommonLPTitleBar {
	enum VIEW_TAG {
		CLOSE, REFRESH, SHARE, BACK, ERROR_REFRESH
	}

	/**
	 * These are sent through WebviewProcessCallBack.onProcess as the load goes.
	 */
	enum WEBVIEW_STATUS {
		SHOW_LOADING_VIEW, DISMISS_LOADING_VIEW, ERROR, BACK_BUTTON_VISIBLE, BACK_BUTTON_GONE
	}

	/** Hears how the page's load goes. */
	interface WebviewProcessCallBack {
		void onProcess(WEBVIEW_STATUS status);
	}

	/** Sees a click on the page's views before the page acts on it. */
	interface ClickPreProcessCallBack {
		void onPreprocess(View view);
	}
}
