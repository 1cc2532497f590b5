package com.tencent.tads.utility;

import android.content.Context;

import com.tencent.ads.utility.Utils;

public class TadUtil {
	/** Sets up the shared context that the SDK's parts read. */
	public static void initParams(Context context) {
		Utils.initParams(context);
	}
}
