package com.tencent.tads.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.tencent.tads.report.ReportSender;

import java.lang.ref.WeakReference;

/** The host app as the SDK sees it. */
public class AppInfo {
	private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

	/** The host's Application, also before the SDK has started. */
	public static Application getApplication() {
		// Prefers the SDK's context once initParams has run.
		if (TadUtil.CONTEXT != null) {
			return (Application) TadUtil.CONTEXT.getApplicationContext();
		}
		Activity activity = currentActivity.get();
		if (activity != null) {
			return activity.getApplication();
		}
		// Last resort before any activity is known: the platform's hidden ActivityThread, read by
		// reflection.
		try {
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication")
					.invoke(null);
		} catch (Exception e) {
			// With no application at all, callers get an exception, never null.
			throw new IllegalStateException("no application", e);
		}
	}

	/** The host's activity on screen. */
	public static void updateActivity(Activity activity) {
		// Held weakly, so this reference never keeps a finished activity alive.
		currentActivity = new WeakReference<Activity>(activity);
	}

	/** The host went to the background or came back: what the reports hold is sent now. */
	public static void changeAppStatus(Context context) {
		ReportSender.sendFlush();
	}
}
