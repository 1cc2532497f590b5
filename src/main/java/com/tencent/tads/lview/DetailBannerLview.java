/*
 * Requests the detail-page banner ad with slot id 18 and a fresh UUID as load id. It plugs findAd
 * and buildSlots into the LviewRequest flow and keeps the cover id only for the request body.
 */
package com.tencent.tads.lview;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailBannerLview extends LviewRequest {

	private String coverId;

	public DetailBannerLview(String channel, String coverId) {
		super(TadUtil.getUUID(), channel, 18);
		this.coverId = coverId;
	}

	@Override
	protected TadItem findAd() {
		for (ChannelAdItem ad : channelMap.values()) {
			if (ad != null && ad.getDetailBannerAd() != null) {
				return ad.getDetailBannerAd();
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
			// Unlike PosterLview, the cover id goes only into the slot and is not copied onto the
			// resulting order.
			slot.put("coverid", coverId);
			slot.put("channel", channel);
			slots.put(slot);
		} catch (Throwable t) {
			slots = null;
		}
		return slots;
	}
}
