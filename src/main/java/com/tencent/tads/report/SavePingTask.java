/*
 * Saves pending report requests: it first drains the batch into one more encrypted POST request
 * and adds it to the given ping list. It then writes each request's key and retry count into the
 * private SharedPreferences file com.tencent.tad.ping.
 */
package com.tencent.tads.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.Iterator;

class SavePingTask implements Runnable {

    /**
     * ping列表
     */
    private final ArrayList pingList;

    /**
     * 数据收集器
     */
    private final ReportBatch collector;

    final ReportHandler reportHandler;

    SavePingTask(ReportHandler reportHandlerWeakReference, ReportBatch collector,
            ArrayList pingList) {
        this.reportHandler = reportHandlerWeakReference;
        this.collector = collector;
        this.pingList = pingList;
    }

    @Override
    public void run() {
        SLog.d("PingHandler", "savePingData run");
        // getJson empties the collector, so its content now lives only in the added request.
        String json = collector.getJson();
        if (!TextUtils.isEmpty(json)) {
            ReportRequest ping = new ReportRequest(TadManager.getInstance().getReportUrl());
            ping.postData = json;
            ping.encrypt = true;
            pingList.add(ping);
        }

        final Context context = TadUtil.CONTEXT;
        // Without a context, the new request still stays in pingList but nothing is written.
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit =
                context.getSharedPreferences("com.tencent.tad.ping", Context.MODE_PRIVATE).edit();
        ReportRequest ping;
        // Elements must be ReportRequest or the cast fails; two requests with the same key leave
        // only the later retry count.
        for (Iterator iterator = pingList.iterator(); iterator.hasNext();) {
            ping = (ReportRequest) iterator.next();
            if (ping != null) {
                final String key = ping.getKey();
                SLog.d("PingHandler", "savePingData url: " + key);
                edit.putInt(key, ping.retryCount);
            }
        }
        // apply writes in the background, so run can return before the file is updated.
        edit.apply();
    }
}
