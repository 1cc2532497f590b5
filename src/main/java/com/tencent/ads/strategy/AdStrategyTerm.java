package com.tencent.ads.strategy;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.DeviceUtils;

/**
 * The terms that strategy rules test. adtype, vid and cid come from the caller; the others
 * describe this device and run. combine joins two conditions.
 */
public enum AdStrategyTerm {
	adtype, vid, cid, chid, apiLevel, memSize, devid, playerlevel, benchmark, testmode, combine;

	/** This device's value of the term, or null for a term that only the caller gives. */
	Object deviceValue() {
		switch (this) {
		case chid:
			return AdSetting.getChid();
		case apiLevel:
			// Long, like the other numeric terms.
			return (long) Build.VERSION.SDK_INT;
		case memSize:
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			((ActivityManager) Utils.CONTEXT.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
			// Total memory in MB: 3221225472 bytes gives 3072.
			return info.totalMem / (1024 * 1024);
		case devid:
			// Upper case, joined by underscores: model a1, board b and device c give A1_B_C.
			return (Build.MODEL + "_" + Build.BOARD + "_" + Build.DEVICE).toUpperCase();
		case playerlevel:
		// Both terms test the same device level.
		case benchmark:
			return (long) DeviceUtils.getDeviceLevel();
		case testmode:
			return SLog.isTestMode() ? 1L : 0L;
		default:
			return null;
		}
	}
}
