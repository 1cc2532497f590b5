package com.tencent.tads.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tencent.ads.utility.Utils;
import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.service.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The standby (screensaver) ads of one request, orders and empty items in the server's order. The
 * rotation shows the orders whose image is cached, one after the other; each shown order's
 * exposure (and each passed empty item's) is reported once.
 */
public class StandbyAdLoader extends TadLoader {

	private final ArrayList<ITadOrder> records;
	/**
	 * Keeps one result per order, null included, so each image is decoded at most once and the
	 * same Drawable comes back.
	 */
	private final HashMap<TadOrder, Drawable> images = new HashMap<TadOrder, Drawable>();
	/**
	 * -1 before the first move, so the first search starts at index 0.
	 */
	private int current = -1;
	private int reportCount;

	public StandbyAdLoader(ArrayList<ITadOrder> records) {
		this.records = records;
	}

	/** Whether any order has its image cached, so that something can be shown. */
	public boolean hasImage() {
		for (ITadOrder record : records) {
			// Also decodes and caches each image it checks, as a side effect.
			if (record instanceof TadOrder && image((TadOrder) record) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves to the next order with an image and gives its image: the same instance for the same
	 * order; null when no order has one.
	 */
	public Drawable moveToNextAndGetImgResource(boolean report) {
		// Tries each record at most once, after the current one and wrapping round. With 4 records
		// and current 2, it tries 3, 0, 1 and then 2, so a lone imaged order is shown again. An
		// empty list returns null.
		for (int step = 1; step <= records.size(); step++) {
			int next = (current + step) % records.size();
			ITadOrder record = records.get(next);
			// Empty items are passed over, but reported when reached.
			if (record instanceof TadEmptyItem) {
				reportExposure(record, report);
			} else if (image((TadOrder) record) != null) {
				current = next;
				reportExposure(record, report);
				return images.get(record);
			}
		}
		return null;
	}

	private Drawable image(TadOrder order) {
		if (!images.containsKey(order)) {
			Bitmap bitmap = ImageResourceCache.getInstance().validateImage(order.resourceUrl0)
					? ImageResourceCache.getInstance().getBitmap(order.resourceUrl0) : null;
			images.put(order, bitmap == null ? null : new BitmapDrawable(Utils.CONTEXT.getResources(), bitmap));
		}
		return images.get(order);
	}

	private void reportExposure(ITadOrder record, boolean report) {
		if (!report) {
			return;
		}
		// Sends only for records not yet marked exposed. reportCount counts each report this
		// loader sends.
		if (record instanceof TadOrder && !((TadOrder) record).isExposured) {
			ReportSender.reportOrder((TadOrder) record, true);
			reportCount++;
		} else if (record instanceof TadEmptyItem && !((TadEmptyItem) record).isExposured) {
			ReportSender.reportEmpty((TadEmptyItem) record, true);
			reportCount++;
		}
	}

	/** The order on screen, or null before the first move. */
	public ITadOrder getTadOrder() {
		return current < 0 ? null : records.get(current);
	}

	/** The oid of the order on screen ("" before the first move). */
	public String getId() {
		return current < 0 ? "" : records.get(current).getId();
	}

	/** Whether an order's views are limited, so the rotation goes on to count them. */
	public boolean hasPVLimit() {
		for (ITadOrder record : records) {
			if (record instanceof TadOrder && ((TadOrder) record).pvLimit > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isReachReportLimit() {
		// Reads the limit from the config on each call.
		return reportCount >= AdConfig.getInstance().getStandbyReportLimit();
	}

	/** Frees the images. */
	public void release() {
		// instanceof also skips the null entries of orders without an image. Recycled bitmaps must
		// not be drawn again, so no Drawable from this loader may be shown after release.
		for (Drawable drawable : images.values()) {
			if (drawable instanceof BitmapDrawable) {
				((BitmapDrawable) drawable).getBitmap().recycle();
			}
		}
		// After clearing, a later move decodes the images again.
		images.clear();
	}
}
