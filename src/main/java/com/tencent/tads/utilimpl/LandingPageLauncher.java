/*
 * Opens the in-app landing page for an ad order. It first checks that the order has an oid and a
 * url, then reports the click, and then starts AdLandingPageActivity. The url, the oid and the
 * whole serialized order are passed as extras.
 */
package com.tencent.tads.utilimpl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.splash.AdLandingPageActivity;

public class LandingPageLauncher {

	private static final String LOG_TAG = LandingPageLauncher.class
			.getSimpleName();

	public static void startLandingPage(Context context, TadOrder order) {
		if (order == null || order.oid == null || order.url == null) {
			SLog.d(LOG_TAG, "startADActivity failed: " + order);
			return;
		}

		try {
			// The click is reported before the activity starts. If reporting throws, the catch
			// below only logs it and no page opens.
			ReportSender.reportClick(order);

			Intent intent = new Intent(context, AdLandingPageActivity.class);
			// Needed because context may be an application or service context rather than an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("AD_LANDING_PAGE_URL", order.url);
			intent.putExtra("AD_LANDING_PAGE_OERDER", order.oid);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("AD_LANDING_PAGE_ORDER_ORIGIN", order);
			intent.putExtras(mBundle);
			context.startActivity(intent);

		} catch (Throwable e) {
			SLog.d(LOG_TAG, Log.getStackTraceString(e));
		}
	}
}
