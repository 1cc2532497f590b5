/*
 * Handles a sponsored ad response by replacing the shared sponsored order map with the returned
 * order, logging it, and then passing the loader on.
 */
package com.tencent.tads.utilimpl;

import com.tencent.tads.data.TadOrder;
import com.tencent.tads.extern.ExternalAdLoader;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.AdRequestManager;

/** 赞助商广告请求的事件监听者 */
class SponsoredAdListener implements AdRequestManager.AdResponseListener {
  final TadUtilImpl util;
  private final IAdUtil.OnAdRefreshListener listener;

  SponsoredAdListener(TadUtilImpl util, IAdUtil.OnAdRefreshListener listener) {
    this.util = util;
    this.listener = listener;
  }

  @Override
  public void onResponse(ExternalAdLoader loader) {
    // The map is cleared first, so an empty response leaves no stale sponsored order.
    TadUtilImpl.sponsoredOrders.clear();
    if (loader != null && loader.getAdOrder() != null) {
      ITadOrder order = loader.getAdOrder();
      // Only TadOrder instances are stored, keyed by oid; other order types are only logged.
      if (order instanceof TadOrder) {
        TadUtilImpl.sponsoredOrders.put(order.getOid(), (TadOrder)order);
      }
      SLog.d(getClass().getName(),
          "request sponsored ad return: oid[" + order.getOid() + "]title[" + order.getTitle() + "]imgurl[" + order.getResourceUrl0() + "]");
    } else {
      SLog.d(getClass().getName(), "request sponsored ad return empty order");
    }

    // This runs on every path, so the listener also hears about empty or null responses.
    listener.onAdResponse(loader);
  }
}
