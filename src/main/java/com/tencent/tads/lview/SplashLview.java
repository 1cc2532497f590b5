/*
 * Drives the splash lview in two modes chosen by adType. With 2, it refreshes the cached splash
 * data and prefetches creatives. With 3, it answers a waiting SplashAdLoader with an order taken
 * from the cached splash or with an empty item. onResponse parses the reply into the inherited
 * maps, then calls the overridden dispatchResponse, which bypasses the base findAd/applyItem path
 * and never reaches the listener. setCachedSplash and setSplashLoader must be called before the
 * response for mode 3 to do anything.
 */
package com.tencent.tads.lview;

import android.text.TextUtils;

import com.tencent.tads.cache.SplashAdCache;
import com.tencent.tads.cache.TadCache;
import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.data.TadCacheSplash;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.fodder.H5ResourceCache;
import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.fodder.VideoFodderCache;
import com.tencent.tads.http.TadParser;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.report.AdFillItem;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashLview extends LviewRequest {

    private SplashAdLoader splashLoader;
    private TadCacheSplash cachedSplash;

    public SplashLview(String loadId, int adType) {
        // The current date serves as the channel, and the base loid is 0.
        super(loadId, TadUtil.getCurrentDate(),
                0);
        // pageType 1 is set for splash only: the answer is read at the splash positions.
        this.pageType = 1;
        this.adType = adType;
        // Mode 3 requests are tagged "lv-sp"; reportSpotIfNeeded may add "lv-spot" later.
        if (this.adType == 3) {
            addTag("lv-sp");
        }
    }

    public void setCachedSplash(TadCacheSplash cachedSplash) {
        this.cachedSplash = cachedSplash;
    }

    public void setSplashLoader(SplashAdLoader splashLoader) {
        this.splashLoader = splashLoader;
    }

    /**
     * Adds "lv-spot" only in mode 3 when the loader exists and has stopped waiting. For example,
     * if the loader times out before the reply, a later error, empty reply or dispatch tags the
     * request.
     */
    private void reportSpotIfNeeded() {
        if (adType == 3 && splashLoader != null
                && !splashLoader.isWaiting) {
            addTag("lv-spot");
        }
    }

    @Override
    public void onError() {
        reportSpotIfNeeded();
        super.onError();
    }

    @Override
    public void onResponse(String response) {
        TadParser.parseResponse(response, this);

        // check response whether null
        if (orderMap == null || TadUtil.isEmpty(channelMap)) {
            reportSpotIfNeeded();
            return;
        }

        dispatchResponse();

        // 释放资源
        pendingOrders.clear();
        if (pendingItems != null) {
            pendingItems.clear();
        }
        // Elapsed time is measured from the inherited startTime to now, on successful dispatch
        // only.
        this.setElapsedTime(System.currentTimeMillis() - startTime);
    }

    @Override
    public void dispatchResponse() {
        SLog.d("SplashLview", "dispatchResponse");

        // A list copy of the orders is needed because the prefetch calls take a list.
        ArrayList<TadOrder> orders = new ArrayList<TadOrder>();
        orders.addAll(orderMap.values());
        for (TadOrder order : orders) {
            if (order != null && !TextUtils.isEmpty(order.oid)) {
                // Each returned order id with text is passed to the cache update, in both modes.
                TadCache.getInstance().updateOrder(order.oid);
            }
        }

        HashMap<String, TadItem> adMap = new HashMap<String, TadItem>();
        // Keyed by channel name, so two items with the same channel leave only the later one;
        // items without a channel are skipped.
        for (ChannelAdItem item : channelMap.values()) {
            if (item == null || TextUtils.isEmpty(item.getChannel())) {
                continue;
            }
            if (item.getSplashAd() != null) {
                adMap.put(item.getChannel(), item.getSplashAd());
            }
        }

        // Any other adType stops after the order updates above.
        if (adType == 2) {
            cacheAndDownload(adMap, orders);
        } else if (adType == 3) {
            handleAdHit(adMap);
            // Marked finished only after handleAdHit, so the loader sees any order or empty item
            // first; this line needs splashLoader to be non-null.
            splashLoader.isLviewFinished = true;
            reportSpotIfNeeded();
        }
    }

    // 缓存 + 下载
    private void cacheAndDownload(HashMap<String, TadItem> adMap, ArrayList<TadOrder> orders) {
        SLog.d("cacheAndDownload");

        // The new cache snapshot is saved before the resource caches are trimmed, and prefetching
        // runs only afterwards.
        TadCacheSplash sp = new TadCacheSplash();
        sp.setSplashAdMap(adMap);
        sp.setOrderMap(orderMap);

        TadEventManager.updateSplashAds(orderMap, adMap);
        // 把广告信息缓存起来
        SplashAdCache.save(sp);
        ImageResourceCache.getInstance().trimCache();

        VideoFodderCache.getInstance().trimCache();

        H5ResourceCache.getInstance().trimCache();

        if (!TadUtil.isEmpty(orders)) {
            SLog.d("try to load:" + orders);
            ImageResourceCache.getInstance().prefetchImages(orders);
            VideoFodderCache.getInstance().prefetch(orders);
            H5ResourceCache.getInstance().prefetch(orders);
        }
    }

    private void handleAdHit(HashMap<String, TadItem> adMap) {
        SLog.d("onAdHit: " + adMap);
        // Acts only while the loader still waits and a cached snapshot exists; a late or empty
        // reply changes nothing.
        if (splashLoader != null && splashLoader.isWaiting && !TadUtil.isEmpty(adMap)
                && cachedSplash != null) {
            TadItem item = adMap.get(splashLoader.channel);
            if (item == null) {
                // Codes 900 and 901 are reported with loid 0 and the loader's load id in both id
                // positions.
                splashLoader.addDp3Item(new AdFillItem(0,
                        splashLoader.channel, "", "", splashLoader.loadId, splashLoader.loadId,
                        900));
            } else {
                String[] orderArray = item.getOrderArray();
                if (TadUtil.isEmpty(orderArray)) {
                    splashLoader
                            .addDp3Item(new AdFillItem(0,
                                    splashLoader.channel,
                                    "", "", splashLoader.loadId, splashLoader.loadId,
                                    901));
                } else {
                    String oid = orderArray[0];

                    if (!TadUtil.isEmpty(cachedSplash.getOrderMap())) {
                        TadOrder order = cachedSplash.getOrderMap().get(oid);
                        if (order != null) {
                            // Copies the cached order so that the per-request fields below never
                            // change the cached snapshot.
                            TadOrder _order = new TadOrder(order);

                            _order.channel = splashLoader.channel;
                            _order.loc = item.getLoc();
                            // reqId is this request's load id, while loadId is the loader's, so
                            // the two can differ here.
                            _order.reqId = loadId;
                            _order.loadId = splashLoader.loadId;
                            _order.loid = 0;
                            _order.serverData = item.getServerData(0);

                            splashLoader.setOrder(_order, _order.subType);
                            // Returns so that an order set on the loader is never paired with an
                            // empty item.
                            return;
                        }
                    }
                    // 缓存中没有该订单
                    TadEmptyItem empty = new TadEmptyItem();
                    empty.oid = oid;
                    empty.channel = splashLoader.channel;
                    empty.serverData = item.getServerData(0);
                    empty.loid = 0;
                    empty.loc = item.getLoc();
                    empty.loadId = splashLoader.loadId;
                    empty.requestId = splashLoader.loadId;
                    splashLoader.emptyItem = empty;
                }
            }
        }
    }

    @Override
    protected TadItem findAd() {
        // not used in splash
        return null;
    }

    @Override
    public JSONArray buildSlots() {
        JSONArray slots = null;
        try {
            slots = new JSONArray();
            JSONObject loid = new JSONObject();
            loid.put("loid", String.valueOf(0));
            loid.put("posw", TadUtil.sWidth);
            loid.put("posh", TadUtil.sHeight);

            // Mode 2 preloads for the next round, so it sends one more than the current round. If
            // getPlayRound returns 4, mode 2 sends "5" and mode 3 sends "4".
            int value = TadEventManager.getPlayRound(0, null);
            if (adType == 2) {
                value = value + 1;
            }

            SLog.d("SplashLview", "splash: " + value);
            loid.put("playround", String.valueOf(value));

            if (adType == 3) {

                String dateString = TadUtil.getCurrentDate();
                loid.put("date", dateString);
                SLog.d("SplashLview", "splash: " + dateString + "-" + 55);

                // The literal 55 is sent as rot unless the cached snapshot lists orders for
                // today's date.
                String rotString = "55";
                if (cachedSplash != null) {
                    ArrayList<String> list = cachedSplash.getCachedOrder(dateString);
                    SLog.d("SplashLview", "splash: " + list);
                    if (!TadUtil.isEmpty(list)) {
                        // A cached list ["a","b"] is sent as "a,b".
                        rotString = TextUtils.join(",", list);
                    }
                }
                loid.put("rot", rotString);
            }
            slots.put(loid);
        } catch (Throwable t) {
            slots = null;
        }
        return slots;
    }
}
