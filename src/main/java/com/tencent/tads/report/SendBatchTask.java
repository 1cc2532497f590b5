/*
 * Builds the JSON for a batch snapshot on whichever thread runs it. If there is content, it wraps
 * the JSON in an encrypted POST request to the report URL, stores that in the Message's obj and
 * sends the message. The lists come from ReportBatch.createSendTask and are emptied by buildJson.
 */
package com.tencent.tads.report;

import android.os.Message;
import android.text.TextUtils;

import com.tencent.tads.manager.TadManager;

import java.util.ArrayList;

class SendBatchTask implements Runnable {
    private final ArrayList fillItems;
    final ReportBatch owner;
    private final Message message;
    private final ArrayList costItems;

    SendBatchTask(ReportBatch reportBatchWeakReference, ArrayList fillItems,
                  ArrayList costItems, Message message) {
        owner = reportBatchWeakReference;
        this.fillItems = fillItems;
        this.costItems = costItems;
        this.message = message;
    }

    @Override
    public void run() {
        String json = owner.buildJson(fillItems, costItems);
        // When the JSON is empty the message is never sent.
        if (!TextUtils.isEmpty(json)) {
            ReportRequest result = new ReportRequest(TadManager.getInstance().getReportUrl());
            result.encrypt = true;
            result.postData = json;

            this.message.obj = result;
            this.message.sendToTarget();
        }
    }
}
