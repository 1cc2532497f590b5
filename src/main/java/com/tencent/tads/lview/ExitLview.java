/*
 * Requests the exit ad under a caller-supplied load id, with slot id 23 and no channel. The
 * channel is learned from the response: findAd records it, and applyItem stamps it on the order or
 * empty item that the base class built. postResponse prefetches the order's images and hands the
 * result to the event manager instead of calling a listener.
 */
package com.tencent.tads.lview;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.ExitAdLoader;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.manager.TadEventManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExitLview extends LviewRequest {

    public ExitLview(String loadId) {
        // The base constructor has already built result with this empty channel, so applyItem must
        // overwrite the channel afterwards.
        super(loadId, "", 23);
    }

    @Override
    protected TadItem findAd() {
        TadItem ret = null;
        for (ChannelAdItem ad : channelMap.values()) {
            if (ad != null && ad.getExitAd() != null) {
                // Side effect that applyItem depends on: the base class copies this field into a
                // found order, and the override below fixes the empty item too.
                channel = ad.getChannel();
                ret = ad.getExitAd();
                break;
            }
        }
        return ret;
    }

    @Override
    protected void applyItem(TadItem item) {
        // Must run first, because super.applyItem creates result.order or result.emptyItem, which
        // the lines below then patch.
        super.applyItem(item);

        if (this.result.order != null) {
            this.result.order.channel = this.channel;
        }
        if (this.result.emptyItem != null) {
            this.result.emptyItem.channel = this.channel;
        }
    }

    @Override
    public JSONArray buildSlots() {
        JSONArray slots = null;
        try {
            slots = new JSONArray();
            JSONObject slot = new JSONObject();
            slot.put("loid", String.valueOf(loid));
            slots.put(slot);
        } catch (Throwable t) {
            slots = null;
        }
        return slots;
    }

    @Override
    protected void postResponse() {
        // Only a TadOrder is prefetched, wrapped in a one-element list because prefetchImages
        // takes a list.
        if (result.getAdOrder() != null && result.getAdOrder() instanceof TadOrder) {
            ArrayList<TadOrder> orders = new ArrayList<TadOrder>();
            orders.add((TadOrder)result.getAdOrder());
            ImageResourceCache.getInstance().prefetchImages(orders);
        }
        // Runs on success, error and failure alike, so the loader always receives the result with
        // whatever error codes were collected.
        TadEventManager.handleLoader(new ExitAdLoader(result));
    }

}
