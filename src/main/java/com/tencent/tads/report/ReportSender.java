/*
 * Static entry points that turn ad events into messages for the shared ReportHandler: codes 1, -1
 * and 5 for control, 2 for single URL requests, 6 for fill items and 7 for cost items. Exposure
 * and request reports happen at most once per order or empty item, tracked by flags set on that
 * object. Each also queues a fill event with code 999 or 998. For orders, MMA URLs, loid handling
 * and the cache's reported mark follow only when the order's pvType matches the kind of report.
 */
package com.tencent.tads.report;

import android.text.TextUtils;

import com.tencent.ads.mma.api.MmaManager;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.cache.TadCache;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;

/**
 * 负责发送各种上传请求
 *
 *
 */
public class ReportSender {
	/**
	 * Taken once when the class loads; every method below only posts messages to it.
	 */
	private static final ReportHandler handler = ReportHandler.getInstance();
	/**
	 * 发送初始化消息
	 */
	public static void sendInit() {
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * 停止上报
	 */
	public static void sendStop() {
		handler.sendEmptyMessage(-1);
	}
	
	/**
	 * 立即上传
	 */
	public static void sendFlush() {
		handler.sendEmptyMessage(5);
	}

	/**
	 * 汇报曝光和请求广告
	 */
	public static void reportOrder(TadOrder tadOrder, boolean isExposure) {
		if (tadOrder == null) {
			return;
		}

		// The isExposured and isPv flags are set only when a request could be built, so a null
		// request leaves the order free to be reported again.
		if (isExposure && tadOrder.isExposured) { // 已上报过曝光
			return;
		}

		if (!isExposure && tadOrder.isPv) { // 已上报过请求
			return;
		}

		ReportRequest requestReport = ReportRequest.forOrder(tadOrder,
				isExposure);
		if (requestReport != null) {
			if (isExposure) {
			    if (!TextUtils.isEmpty(tadOrder.getBoxType())) {
	                // 上报boxAction
	                ReportSender.reportBox(tadOrder);
	            }
				
				// 上报曝光事件
				ReportSender.reportOrderEvent(tadOrder, 999);

				tadOrder.isExposured = true;
			} else {
				// 上报请求事件
				ReportSender.reportOrderEvent(tadOrder, 998);

				tadOrder.isPv = true;
			}

			boolean reportMma;
			if (isExposure) {
				// Example: pvType 0 sends MMA on exposure, pvType 1 on the request; any other
				// value never sends MMA or marks the order reported.
				reportMma = tadOrder.pvType == 0;
			} else {
				reportMma = tadOrder.pvType == 1;
			}

			// the oid is set before the report is handed on: once sent, its record is removed
			if (reportMma) {
				requestReport.oid = tadOrder.oid;
			}
			handler.obtainMessage(2, requestReport).sendToTarget();

			// 上报mma
			if (reportMma) {
				// Here loid handling runs only together with MMA reporting, unlike reportEmpty
				// where it runs for every report.
				if (tadOrder.loid == 4) {
					TadEventManager.handleLoid(tadOrder.loid, tadOrder.channel);
				}
				reportMma(tadOrder.mmaExpApiList, tadOrder.mmaExpSdkList);
				// The order is marked reported right after its request is queued; SendReportTask
				// removes the record once the request carrying the oid succeeds.
				TadCache.getInstance().markReported(tadOrder.oid);
			}
		}
	}
	
	/**
	 * 上报boxAction
	 */
	public static void reportBox(TadOrder tadOrder) {
        // Non-numeric box types are ignored, and only 7, 8 and 9 lead to a typed order report.
        if (!Utils.isNumeric(tadOrder.getBoxType())) {
            return;
        }
        int type = Integer.parseInt(tadOrder.getBoxType());
        switch(type) {
            case 7:
                reportOrderWithType(tadOrder, "");
                break;
            case 8:
                reportOrderWithType(tadOrder, "");
                break;
            case 9:
                reportOrderWithType(tadOrder, "");
                break;
            default:
                break;
        }
    }
    /**
     * 汇报点击
     */
    public static void reportClick(TadOrder tadOrder) {
        if (tadOrder == null) {
            return;
        }

        // Clicks have no once-only flag, so each call queues another request along with the click
        // MMA URLs.
        ReportRequest requestReport = ReportRequest.forClick(tadOrder);
        if (requestReport != null) {
            handler.obtainMessage(2, requestReport)
                    .sendToTarget();

            reportMma(tadOrder.mmaClkApiList, tadOrder.mmaClkSdkList);
        }
    }

    public static void reportOrderWithType(TadOrder tadOrder, String type) {
        if (tadOrder == null) {
            return;
        }
        ReportRequest requestReport = ReportRequest.forOrderWithType(tadOrder, type);
        if (requestReport != null) {
            handler.obtainMessage(2, requestReport).sendToTarget();
        }
    }

    public static void reportIdVersion(String id, boolean forceLoad) {
        if (!TextUtils.isEmpty(id)) {
            // Example: id abc with forceLoad true gives the base URL followed by
            // idversion=abc&load=1, before the data params are added.
            int force = forceLoad ? 1 : 0;
            String url = TadManager.getInstance().getBaseUrl()
                    + "idversion=" + id + "&load=" + force;
            url = TadUtil.appendDataParam(url);

            ReportRequest reportRequest = new ReportRequest(url);
            // appendRetry makes SendReportTask add the retry count to the URL on resends.
            reportRequest.appendRetry = true;
            handler.obtainMessage(2, reportRequest).sendToTarget();
        }
    }

	public static void reportEmpty(TadEmptyItem emptyItem, boolean isExposure) {
		if (emptyItem == null) {
			return;
		}

		if (isExposure && emptyItem.isExposured) { // 已上报过曝光
			return;
		}

		if (!isExposure && emptyItem.isPv) { // 已上报过请求
			return;
		}

		ReportRequest req = ReportRequest.forEmpty(emptyItem, isExposure);
		if (req != null) {
			if (isExposure) {
				// 上报曝光事件
				ReportSender.reportEmptyEvent(emptyItem, 999);

				emptyItem.isExposured = true;
			} else {
				// 上报请求事件
				ReportSender
						.reportEmptyEvent(emptyItem, 998);

				emptyItem.isPv = true;
			}

			// Unlike orders, loid handling here runs on both exposure and request reports, before
			// the request is queued.
			if (emptyItem.loid == 4) {
				TadEventManager.handleLoid(emptyItem.loid, emptyItem.channel);
			}
			handler.obtainMessage(2, req).sendToTarget();
		}
	}

	private static void reportMma(ArrayList<String> apis,
			ArrayList<String> sdkapis) {
		// Plain API URLs are queued unchanged.
		if (!TadUtil.isEmpty(apis)) {
			for (String api : apis) {
				ReportRequest requestReport = new ReportRequest(api);
				handler.obtainMessage(2, requestReport)
						.sendToTarget();
			}
		}

		// 启动Mma sdk
		boolean supportMmaSdk =
				AdConfig.getInstance().isUseMma()
				&& AppAdConfig.getInstance().isUseMma();
		if (supportMmaSdk && !TadUtil.isEmpty(sdkapis)) {

			for (String api : sdkapis) {
				// SDK URLs are sent only when both configs enable MMA; the SDK is set up again for
				// each URL before resolveUrl rewrites it.
				MmaManager.getInstance().setup(TadUtil.CONTEXT,
						AdConfig.getInstance().getMmaConfig());
				api = MmaManager.getInstance().resolveUrl(api);
				ReportRequest requestReport = new ReportRequest(api);
				handler.obtainMessage(2, requestReport)
						.sendToTarget();
			}
		}
	}

	/**
	 * 上报广告相关事件
	 */
	public static void reportOrderEvent(TadOrder tadOrder, int eventCode) {
		if (tadOrder == null) {
			return;
		}

		// Wraps the order and its event code in a fill item that reaches ReportBatch through
		// message 6.
		AdFillItem dp3Item = new AdFillItem(tadOrder, eventCode);
		handler.obtainMessage(6, dp3Item).sendToTarget();
	}

	public static void reportEmptyEvent(TadEmptyItem emptyItem, int eventCode) {
		if (emptyItem == null) {
			return;
		}

		AdFillItem dp3Item = new AdFillItem(emptyItem, eventCode);
		handler.obtainMessage(6, dp3Item).sendToTarget();
	}

	/**
	 * 上报广告相关事件
	 */
	public static void reportEvent(AdFillItem reportItem) {
		if (reportItem == null) {
			return;
		}

		handler.obtainMessage(6, reportItem)
				.sendToTarget();
	}

	/**
	 * dp3汇总上报 费用相关事件
	 */
	public static void reportCost(String adId, String type, long costTime) {
		if (TextUtils.isEmpty(type)) {
			return;
		}

		// The type becomes the item's key, which addCost requires to be non-empty; the cost time
		// is stored as text.
		AdCostItem costItem = new AdCostItem();
		costItem.setKey(type);
		costItem.setAdId(adId);
		costItem.setCost(String.valueOf(costTime));

		handler.obtainMessage(7, costItem)
				.sendToTarget();
	}
}
