package com.tencent.tads.report;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report to send: a GET ping of its url, or a POST of its data (gzipped when encrypt is set).
 * The for* pings carry the slot's ids and the client's data parameter.
 */
public class ReportRequest {

    String url;
    /**
     * Empty, not null, so getKey always writes a post value.
     */
    String postData = "";
    boolean encrypt;
    boolean appendRetry;
    int retryCount;
    String oid;

    public ReportRequest(String url) {
        this.url = url;
    }

    /** The exposure (t=0) or pv (t=1) ping of the order; null for an order without an oid. */
    static ReportRequest forOrder(TadOrder order, boolean isExposure) {
        return ping(AdConfig.getInstance().getExposureUrl(), ids(order).appendQueryParameter("t", isExposure ? "0" : "1"),
                order.oid);
    }

    static ReportRequest forClick(TadOrder order) {
        return ping(AdConfig.getInstance().getClickUrl(), ids(order), order.oid);
    }

    /** A ping of the order's own kind (its type), at the secondary click server. */
    static ReportRequest forOrderWithType(TadOrder order, String type) {
        // The "&" is added here, so the ids follow the url's own query.
        return ping(AdConfig.getInstance().getSecClickUrl() + "&", ids(order).appendQueryParameter("type", type),
                order.oid);
    }

    static ReportRequest forEmpty(TadEmptyItem item, boolean isExposure) {
        Uri.Builder ids = ids(item.oid, item.loid, item.channel, item.loadId, item.requestId, item.loc, item.serverData);
        return ping(AdConfig.getInstance().getExposureUrl(), ids.appendQueryParameter("t", isExposure ? "0" : "1"),
                item.oid);
    }

    private static Uri.Builder ids(TadOrder order) {
        return ids(order.oid, order.loid, order.channel, order.loadId, order.reqId, order.loc, order.serverData);
    }

    private static Uri.Builder ids(String oid, int loid, String channel, String loadId, String reqId, String loc,
            String serverData) {
        // The parameters keep this order in the query.
        return new Uri.Builder().appendQueryParameter("oid", oid).appendQueryParameter("loid", String.valueOf(loid))
                .appendQueryParameter("channel", channel).appendQueryParameter("loadid", loadId)
                .appendQueryParameter("reqid", reqId).appendQueryParameter("loc", loc)
                .appendQueryParameter("server_data", serverData);
    }

    private static ReportRequest ping(String base, Uri.Builder query, String oid) {
        // An empty or null oid gives null, so callers must check the result.
        if (TextUtils.isEmpty(oid)) {
            return null;
        }
        // The encoded query goes straight after the base, for example a base ending in "?" then
        // "oid=…&loid=4&…". The client's data parameter is appended after that.
        return new ReportRequest(TadUtil.appendDataParam(base + query.build().getEncodedQuery()));
    }

    /** The request as it is saved until the next start; fromKey makes it again. */
    String getKey() {
        // retryCount and oid are not in the key; restorePings reads the retry count from the saved
        // value.
        try {
            return new JSONObject().put("url", url).put("post", postData).put("gzip", encrypt)
                    .put("retry", appendRetry).toString();
        } catch (JSONException e) {
            // A JSON failure saves the bare url, which fromKey cannot parse, so it is dropped.
            return url;
        }
    }

    static ReportRequest fromKey(String key, int retryCount) {
        try {
            JSONObject saved = new JSONObject(key);
            // A key without a url is dropped; the other fields default to empty or false.
            ReportRequest request = new ReportRequest(saved.getString("url"));
            request.postData = saved.optString("post");
            request.encrypt = saved.optBoolean("gzip");
            request.appendRetry = saved.optBoolean("retry");
            request.retryCount = retryCount;
            return request;
        } catch (JSONException e) {
            return null;
        }
    }
}
