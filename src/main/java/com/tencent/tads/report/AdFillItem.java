package com.tencent.tads.report;

import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dp3 event of an ad slot: its oid (adIds) and request id (reportIds), and the event's columns
 * (loid, channel, loc, load id, code, time). Merged items hold the columns of every event, joined
 * by commas in the order of the events; ReportBatch joins the ids itself.
 */
public class AdFillItem implements Comparable<AdFillItem> {

    /**
     * The loid of the first event; merging does not change it.
     */
    int adType;
    /**
     * Empty unless the item is built from an order.
     */
    String subType = "";
    String adIds;
    String reportIds;
    private final StringBuilder loids;
    private final StringBuilder channels;
    private final StringBuilder locs;
    private final StringBuilder loadIds;
    private final StringBuilder codes;
    private final StringBuilder times;

    public AdFillItem(int loid, String channel, String oid, String loc, String loadId, String requestId,
            int eventCode) {
        this.adType = loid;
        // Nulls become empty strings, so compareTo and the joins never meet null.
        this.adIds = text(oid);
        this.reportIds = text(requestId);
        this.loids = new StringBuilder().append(loid);
        this.channels = new StringBuilder(text(channel));
        this.locs = new StringBuilder(text(loc));
        this.loadIds = new StringBuilder(text(loadId));
        this.codes = new StringBuilder().append(eventCode);
        // The time the item is built, in ms, not the time it is sent.
        this.times = new StringBuilder().append(System.currentTimeMillis());
    }

    public AdFillItem(TadOrder order, int eventCode) {
        this(order.loid, order.channel, order.oid, order.loc, order.loadId, order.reqId, eventCode);
        // Only items built from an order carry a subType.
        this.subType = String.valueOf(order.subType);
    }

    public AdFillItem(TadEmptyItem item, int eventCode) {
        this(item.loid, item.channel, item.oid, item.loc, item.loadId, item.requestId, eventCode);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** Takes the other event's columns after this one's. */
    void merge(AdFillItem other) {
        // Every column gets one entry per event, so the columns stay aligned by position. For
        // example, codes "1" and "2" become "1,2". A merged other brings all of its entries.
        loids.append(',').append(other.loids);
        channels.append(',').append(other.channels);
        locs.append(',').append(other.locs);
        loadIds.append(',').append(other.loadIds);
        codes.append(',').append(other.codes);
        times.append(',').append(other.times);
    }

    @Override
    public int compareTo(AdFillItem other) {
        // Sorted by oid, then by request id, so the events of one slot sit together.
        int byAd = adIds.compareTo(other.adIds);
        return byAd != 0 ? byAd : reportIds.compareTo(other.reportIds);
    }

    JSONObject toJson() {
        try {
            return new JSONObject().put("oid", adIds).put("reqid", reportIds).put("loid", loids.toString())
                    .put("channel", channels.toString()).put("loc", locs.toString())
                    .put("loadid", loadIds.toString()).put("code", codes.toString())
                    .put("time", times.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
