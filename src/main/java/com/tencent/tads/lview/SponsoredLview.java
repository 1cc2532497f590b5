/*
 * Requests the sponsored ad for a cover with slot id 13 and a fresh UUID load id. It follows the
 * base request and response flow, sends the cover id and channel in its slot, and after the base
 * applyItem stamps the cover id onto whichever result object was created.
 */
package com.tencent.tads.lview;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SponsoredLview extends LviewRequest {

    private String coverId;

    public SponsoredLview(String channel, String coverId) {
        // The UUID becomes the load id, and applyItem also uses it as the order's reqId.
        super(TadUtil.getUUID(), channel, 13);
        this.coverId = coverId;
    }

    @Override
    protected TadItem findAd() {
        for (ChannelAdItem ad : channelMap.values()) {
            if (ad != null && ad.getSponsoredAd() != null) {
                return ad.getSponsoredAd();
            }
        }
        return null;
    }

    @Override
    protected void applyItem(TadItem item) {
        // At most one of order and emptyItem is set by the base call; neither is set when the item
        // was missing, so both checks may skip.
        super.applyItem(item);
        if (this.result.order != null) {
            this.result.order.coverId = this.coverId;
        }
        if (this.result.emptyItem != null) {
            this.result.emptyItem.coverId = this.coverId;
        }
    }

    @Override
    public JSONArray buildSlots() {
        JSONArray slots = null;
        try {
            slots = new JSONArray();
            JSONObject slot = new JSONObject();
            slot.put("loid", String.valueOf(loid));
            slot.put("coverid", coverId);
            slot.put("channel", channel);
            slots.put(slot);
        } catch (Throwable t) {
            slots = null;
        }
        return slots;
    }


}
