package com.tencent.tads.utility;

import android.os.Build;

public class DeviceUtils {
	/**
	 * The device's level for video playback, on the scale of the served splash device level
	 * (21 on phones, 11 on TV): the platform's API level.
	 */
	public static int getDeviceLevel() {
		// Compared with the served level: API 21 meets a level of 21.
		return Build.VERSION.SDK_INT;
	}
}
