/*
 * Handles a banner ad response by replacing the shared banner order map with the returned order,
 * logging it, and then handing the loader to the refresh listener.
 */
package com.tencent.tads.utilimpl;

import com.tencent.tads.data.TadOrder;
import com.tencent.tads.extern.ExternalAdLoader;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.AdRequestManager;

/**  banner请求广告事件监听者 */
class BannerAdListener implements AdRequestManager.AdResponseListener {
  final TadUtilImpl util;
  private final IAdUtil.OnAdRefreshListener listener;

  BannerAdListener(TadUtilImpl util, IAdUtil.OnAdRefreshListener listener) {
    this.util = util;
    this.listener = listener;
  }

  @Override
  public void onResponse(ExternalAdLoader loader) {
    // The map is cleared first, so an empty response leaves no stale banner order behind.
    TadUtilImpl.bannerOrders.clear();
    if (loader != null && loader.getAdOrder() != null) {
      ITadOrder order = loader.getAdOrder();
      // Only TadOrder instances are stored, keyed by oid; other order types are only logged.
      if (order instanceof TadOrder) {
        TadUtilImpl.bannerOrders.put(order.getOid(), (TadOrder)order);
      }
      SLog.d(
          getClass().getName(),
          "request banner ad return: oid[" + order.getOid() + "]title[" + order.getTitle() + "]imgurl[" + order.getResourceUrl0() + "]schemeType["
              + order.getSchemeType() + "]schemedata[" + order.getSchemeData() + "]");

    } else {
      SLog.d(getClass().getName(), "request banner ad return empty order");
    }
    // This runs on every path, so the listener also hears about empty or null responses and gets
    // the same loader.
    listener.onAdResponse(loader);
  }
}
