package com.tencent.tads.manager;

import com.tencent.tads.extern.ExternalAdLoader;

/** The host's slot ad requests and who hears their answers. */
public class AdRequestManager {
	/** Hears a slot request's answer; a load's end is its answer. */
	public interface AdResponseListener extends AdLoadManager.LoadListener {
		void onResponse(ExternalAdLoader loader);

		@Override
		default void onLoadFinish(ExternalAdLoader loader) {
			onResponse(loader);
		}
	}
}
