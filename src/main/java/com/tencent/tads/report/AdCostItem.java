package com.tencent.tads.report;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The costs of one kind of request (its report id) on one network (the key), in ms; -1 is a
 * failure. Costs of the same kind and network are merged, joined by commas.
 */
public class AdCostItem {

    private String key;
    /**
     * Never null, so merge can compare it directly.
     */
    private String adId = "";
    private String cost;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setAdId(String adId) {
        this.adId = adId == null ? "" : adId;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    /** Takes the other's cost when it is of the same kind and network. */
    boolean merge(AdCostItem other) {
        // key must be set before merging; both ids must match exactly.
        if (!key.equals(other.key) || !adId.equals(other.adId)) {
            return false;
        }
        // For example, costs "120" and "-1" become "120,-1". The other item is left unchanged.
        cost = cost + "," + other.cost;
        return true;
    }

    JSONObject toJson() {
        try {
            return new JSONObject().put("key", key).put("id", adId).put("cost", cost);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return key + "/" + adId + ":" + cost;
    }
}
