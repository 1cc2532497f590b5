/*
 * Handles a detail-page banner ad response by replacing the shared detail banner order map with
 * the returned order, logging it, and then handing the loader to the refresh listener.
 */
package com.tencent.tads.utilimpl;

import com.tencent.tads.data.TadOrder;
import com.tencent.tads.extern.ExternalAdLoader;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.AdRequestManager;

/** 详情页请求广告事件监听者 */
class DetailBannerAdListener implements AdRequestManager.AdResponseListener {
  final TadUtilImpl util;
  private final IAdUtil.OnAdRefreshListener listener;

  DetailBannerAdListener(TadUtilImpl util, IAdUtil.OnAdRefreshListener listener) {
    this.util = util;
    this.listener = listener;
  }

  @Override
  public void onResponse(ExternalAdLoader loader) {
    // The map is cleared first, so an empty response leaves no stale detail banner order behind.
    TadUtilImpl.detailBannerOrders.clear();
    if (loader != null && loader.getAdOrder() != null) {
      ITadOrder order = loader.getAdOrder();
      // Only TadOrder instances are stored, keyed by oid; other order types are only logged.
      if (order instanceof TadOrder) {
        TadUtilImpl.detailBannerOrders.put(order.getOid(), (TadOrder)order);
      }
      SLog.d(
          getClass().getName(),
          "request detal banner ad return: oid[" + order.getOid() + "]title[" + order.getTitle() + "]imgurl[" + order.getResourceUrl0() + "]schemeType["
              + order.getSchemeType() + "]schemedata[" + order.getSchemeData() + "]");

    } else {
      SLog.d(getClass().getName(), "request detal banner ad return empty order");
    }
    // This runs on every path, so the listener also hears about empty or null responses.
    listener.onAdResponse(loader);
  }
}
