/*
 * Makes one delivery attempt for a ReportRequest, only on Wi-Fi: a GET ping when there is no post
 * data, otherwise a POST. The request goes back to ReportHandler with code 4 when Wi-Fi is off or
 * an attempt fails, and on success any oid record is removed from TadCache.
 */
package com.tencent.tads.report;

import android.text.TextUtils;

import com.tencent.tads.cache.TadCache;
import com.tencent.tads.utilimpl.AdHttpUtils;
import com.tencent.tads.utility.TadUtil;

public class SendReportTask implements Runnable {

    private ReportRequest req;

    public SendReportTask(ReportRequest requestReport) {
        this.req = requestReport;
    }

    @Override
    public void run() {
        if (req == null) {
            return;
        }
        // Off Wi-Fi the request is re-queued without counting as a retry.
        if (!TadUtil.isWifiConnected()) {
            ReportHandler.getInstance().obtainMessage(4, req).sendToTarget();
            return;
        }

        boolean ret = false;
        if (TextUtils.isEmpty(req.postData)) {
            String url = req.url;
            // With appendRetry, resends carry the retry count on the URL or body, while an attempt
            // at count 0 goes out unchanged.
            if (req.appendRetry && req.retryCount > 0) {
                url += "" + req.retryCount;
            }
            ret = AdHttpUtils.ping(url);
        } else {
            String dataToPost = req.postData;
            if (req.appendRetry && req.retryCount > 0) {
                dataToPost += "" + req.retryCount;
            }
            ret = AdHttpUtils.request(req.url, "POST", dataToPost, req.encrypt);
        }

        if (!ret) {
            req.retryCount++;
            // 重试5次
            if (req.retryCount < 5) {
                ReportHandler.getInstance().obtainMessage(4, req).sendToTarget();
            }
        } else {
            // Clears the cache record for orders whose oid ReportSender attached before queuing.
            if (!TextUtils.isEmpty(req.oid)) {
                TadCache.getInstance().removeRecord(req.oid);
            }
        }
    }
}
