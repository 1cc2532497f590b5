/*
 * Requests standby orders under slot 19 and hands every listed order to a StandbyAdLoader.
 * dispatchResponse replaces the base single-item path: it walks the standby item's order ids and
 * creates a copied TadOrder for each id found in orderMap and a TadEmptyItem for each one that is
 * missing, numbering them by position. Found orders get their images prefetched, and every record
 * reaches the event manager rather than a listener.
 */
package com.tencent.tads.lview;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.StandbyAdLoader;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandbyLview extends LviewRequest {

    public StandbyLview(String loadId) {
        // The base loid is 0 and the channel is the current date; the slot and the records use 19
        // instead.
        super(loadId, TadUtil.getCurrentDate(), 0);
    }

    @Override
    protected TadItem findAd() {
        // not used in Standby
        return null;
    }

    @Override
    public JSONArray buildSlots() {
        JSONArray slots = null;
        try {
            slots = new JSONArray();
            JSONObject loid = new JSONObject();
            // The slot id is written directly as 19 and not taken from the loid field.
            loid.put("loid", String.valueOf(19));
            slots.put(loid);
        } catch (Throwable t) {
            slots = null;
        }
        return slots;
    }

    @Override
    public void dispatchResponse() {

        SLog.d("SplashLview", "dispatchResponse");

        ArrayList<ITadOrder> records = new ArrayList<ITadOrder>();

        ArrayList<TadOrder> standbys = new ArrayList<TadOrder>();
        StringBuffer sb = new StringBuffer();
        // With a null or empty channelMap, nothing is recorded and neither the prefetch nor the
        // loader below runs.
        if (channelMap != null && channelMap.values().size() > 0) {
            ChannelAdItem chAdItem = null;
            // The loop keeps only the last entry reached, so at most one channel's standby item is
            // used.
            for (Map.Entry<String, ChannelAdItem> mapEntry : channelMap.entrySet()) {
                chAdItem = mapEntry.getValue();
            }

            if (chAdItem != null && chAdItem.getStandbyAd() != null
                    && chAdItem.getStandbyAd().getOrderArray() != null) {
                TadItem lviewItem = chAdItem
                        .getStandbyAd();
                String[] standbyArray = lviewItem.getOrderArray();
                // seqs[i] is read for every order id, so the seq array must be at least as long as
                // the order array.
                int[] seqs = lviewItem.getSeqArray();

                for (int i = 0; i < standbyArray.length; i++) {
                    String oid = standbyArray[i];
                    TadOrder standbyOrder = orderMap.get(oid);
                    if (standbyOrder != null) {
                        // A copy is made so that the per-slot fields below do not alter the shared
                        // orderMap entry.
                        standbyOrder = new TadOrder(standbyOrder);
                    }
                    if (standbyOrder != null) {
                        standbyOrder.seq = seqs[i];
                        // Index is 1-based: the third id gets index 3.
                        standbyOrder.index = i + 1;
                        standbyOrder.channel = chAdItem.getChannel();
                        standbyOrder.loid = 19;
                        standbyOrder.serverData = lviewItem
                                .getServerData(i);
                        // Copied orders take their request id from the item, not from this
                        // request's load id.
                        standbyOrder.reqId = lviewItem.getReqId();
                        records.add(standbyOrder);
                        standbys.add(standbyOrder);

                        sb.append(standbyOrder.getOid()).append(";");
                    } else {
                        // An id absent from orderMap still yields a record holding its position,
                        // location and server data.
                        TadEmptyItem empty = new TadEmptyItem();
                        empty.seq = seqs[i];
                        empty.index = i + 1;
                        empty.oid = standbyArray[i];
                        empty.channel = chAdItem.getChannel();
                        empty.loid = 19;
                        empty.loc = lviewItem.getLoc();
                        empty.serverData = lviewItem
                                .getServerData(i);
                        empty.requestId = lviewItem.getReqId();

                        sb.append(empty.getOid()).append(";");
                        records.add(empty);
                    }
                }
            }

        }

        // The label "adType" prints the loid field, which is 0 here, and the oid list is separated
        // by semicolons.
        SLog.d("SplashLview", "add standby ad:" + channel + " adType:" + loid
                + " oid:" + sb.toString());

        if (standbys.size() > 0) {
            // Only real orders are prefetched; empty items have no creatives.
            ImageResourceCache.getInstance().prefetchImages(standbys);
        }

        if (records.size() > 0) {
            // The loader is created only when at least one record, found or empty, was built.
            TadEventManager.handleLoader(new StandbyAdLoader(records));
        }

    }


}
