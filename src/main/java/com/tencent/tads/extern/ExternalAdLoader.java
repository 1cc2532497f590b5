package com.tencent.tads.extern;

import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.report.AdFillItem;
import com.tencent.tads.report.ReportSender;

/**
 * The answer of a slot request as the host gets it: the slot's order, or its empty item, and the
 * request's dp3 events (997 sent, 900 no item, 901 no oids, 909 error, 910 failure).
 */
public class ExternalAdLoader extends TadLoader {

	public TadOrder order;
	public TadEmptyItem emptyItem;

	public ExternalAdLoader(String channel) {
		this.channel = channel;
	}

	public void addErrorCode(int loid, int code) {
		// The event is only queued. It goes out with the others at onPageShown.
		addDp3Item(new AdFillItem(loid, channel, "", "", loadId, loadId, code));
	}

	/** The order, else the empty item, else null. */
	public ITadOrder getAdOrder() {
		return order != null ? order : emptyItem;
	}

	/** The ad is on screen: its exposure and pv are reported, then the request's events. */
	public void onPageShown() {
		// order and emptyItem are checked apart, so both are reported when both are set, although
		// getAdOrder hands out only the order.
		if (order != null) {
			ReportSender.reportOrder(order, true);
			ReportSender.reportOrder(order, false);
		}
		if (emptyItem != null) {
			ReportSender.reportEmpty(emptyItem, true);
			ReportSender.reportEmpty(emptyItem, false);
		}
		// Events are sent only here. A loader whose page is never shown keeps them.
		reportDp3();
	}
}
