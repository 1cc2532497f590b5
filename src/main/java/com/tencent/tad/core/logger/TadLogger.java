package com.tencent.tad.core.logger;

import com.tencent.tads.main.SLog;
import com.tencent.tads.service.TadStoreManager;

public class TadLogger {
	/** Sets the log level to the debug level that the last served config stored. */
	public static void init() {
		// Reads the stored level once; a later stored change takes effect only at the next init.
		SLog.setLevel(TadStoreManager.getInstance().getDebugLevel());
	}
}
