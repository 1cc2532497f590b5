package com.tencent.tads.data;

import com.tencent.tads.report.AdFillItem;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;

/**
 * What one load of ads for a channel holds; it collects the dp3 events of the load until they are
 * reported.
 */
public abstract class TadLoader {

	protected static final String TAG = "TadLoader";

	public String channel;
	/**
	 * Every loader gets a fresh id when it is built.
	 */
	public String loadId = TadUtil.getUUID();

	private final ArrayList<AdFillItem> dp3Items = new ArrayList<AdFillItem>();

	public void addDp3Item(AdFillItem item) {
		// Adding and reporting both hold the list's lock. An event added while a report runs
		// waits, and is kept for the next report.
		synchronized (dp3Items) {
			dp3Items.add(item);
		}
	}

	/** Sends the collected dp3 events and forgets them. */
	protected void reportDp3() {
		synchronized (dp3Items) {
			for (AdFillItem item : dp3Items) {
				ReportSender.reportEvent(item);
			}
			dp3Items.clear();
		}
	}
}
