package com.tencent.tads.manager;

import com.tencent.tads.extern.ExternalAdLoader;

/** Loads of slot ads and who hears them. */
public class AdLoadManager {
	/** Hears the end of a slot request: the loader with the order, the empty item or the error codes. */
	public interface LoadListener {
		void onLoadFinish(ExternalAdLoader loader);
	}
}
