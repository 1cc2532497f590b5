package com.tencent.tads.utility;

import android.app.Application;

/** The host app as the SDK sees it. */
public class AppInfo {
	/** The host's Application, also before the SDK has started. */
	public static Application getApplication() {
		if (TadUtil.CONTEXT != null) {
			return (Application) TadUtil.CONTEXT.getApplicationContext();
		}
		try {
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication")
					.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no application", e);
		}
	}
}
