/*
 * Requests a banner ad through the shared lview flow, using slot id 16 and a fresh UUID as the
 * load id. findAd supplies the item that LviewRequest.applyItem turns into an order or an empty
 * item. buildSlots supplies the one-slot array that buildRequest embeds.
 */
package com.tencent.tads.lview;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerLview extends LviewRequest {

    public BannerLview(String channel) {
        super(TadUtil.getUUID(), channel, 16);
    }

    @Override
    protected TadItem findAd() {
        // Returns the first non-null banner in channelMap's iteration order. A null return makes
        // applyItem record error code 900.
        for (ChannelAdItem ad : channelMap.values()) {
            if (ad != null && ad.getBannerAd() != null) {
                return ad.getBannerAd();
            }
        }
        return null;
    }

    @Override
    public JSONArray buildSlots() {
        JSONArray slots = null;
        try {
            slots = new JSONArray();
            JSONObject slot = new JSONObject();
            slot.put("loid", String.valueOf(loid));
            slot.put("channel", channel);
            slots.put(slot);
        } catch (Throwable t) {
            slots = null;
        }
        return slots;
    }


}
