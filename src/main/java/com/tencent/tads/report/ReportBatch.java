/*
 * Collects ad fill events and cost events in two lists and turns them into one JSON report. Cost
 * items are merged into an existing entry as they arrive, while fill items are kept as added and
 * collapsed only when the JSON is built. There, sorting groups equal items and their id strings
 * are joined, with 1 marking a repeated value. getJson builds from the live lists and empties
 * them. createSendTask instead moves both lists into copies and returns a SendBatchTask that
 * builds the JSON later and posts it through a Message, so either way the batch is emptied once
 * its content is handed on.
 */
package com.tencent.tads.report;

import android.os.Message;
import android.text.TextUtils;

import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.utility.AppVersionInfo;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据收集器,收集Dp3汇总上报的数据
 *
 */
public class ReportBatch {
    private ArrayList<AdCostItem> costList = new ArrayList<AdCostItem>();
    private ArrayList<AdFillItem> fillList = new ArrayList<AdFillItem>();

    public ReportBatch() {
    }

    /**
     * Copies item references from another batch, so both batches share the same item objects
     * afterwards; a null source leaves this batch empty.
     */
    public ReportBatch(ReportBatch reportBatch) {
        if (reportBatch == null) {
            return;
        }

        if (reportBatch.costList != null) {
            this.costList.addAll(reportBatch.costList);
        }

        if (reportBatch.fillList != null) {
            this.fillList.addAll(reportBatch.fillList);
        }
    }

    /**
     * 添加费用log
     */
    public void addCost(final AdCostItem adCost) {
        // A null item or one with an empty key is ignored and never stored.
        if (adCost == null || TextUtils.isEmpty(adCost.getKey())) {
            return;
        }

        // The first existing item whose merge accepts the new one absorbs it and the method stops,
        // so list order decides which entry wins when several could merge. Only when none accepts
        // is the item appended; null entries are skipped.
        for (AdCostItem item : costList) {
            if (item == null) {
                continue;
            }

            if (item.merge(adCost)) {
                SLog.d("AdMonitor", "merge:" + adCost);
                return;
            }
        }

        SLog.d("AdMonitor", "add:" + adCost);
        costList.add(adCost);
    }

    public void addFill(final AdFillItem adFill) {
        if (adFill == null) {
            return;
        }

        SLog.v("AdMonitor", "add dp3 item:adType[" + adFill.adType + "" + adFill.subType + "]");
        // Fill items are not merged here; repeats pile up until mergeFills collapses them while
        // the JSON is built.
        fillList.add(adFill);
    }

    public String getJson() {
        // Passes the live fields, so buildJson's finally block empties this batch; a second
        // getJson call with nothing added in between returns an empty string.
        return buildJson(fillList, costList);
    }

    public void clear() {
        fillList.clear();
        costList.clear();
    }

    public boolean isEmpty() {
        return TadUtil.isEmpty(fillList) && TadUtil.isEmpty(costList);
    }


    /**
     * 将需要上报的日志打包为json所需要的message
     */
    public Runnable createSendTask(Message sendMessage) {
        // 不满足打包的条件
        if (sendMessage == null || sendMessage.getTarget() == null) {
            // Without a target the task could not deliver its result, so the batch is left
            // untouched.
            return null;
        }

        // 组装这次要上传的数据
        ArrayList<AdFillItem> tmpFill = new ArrayList<AdFillItem>();
        // Items move into fresh lists and the fields are cleared at once, so items added while the
        // task is pending go into the next report rather than this one.
        if (!TadUtil.isEmpty(fillList)) {
            tmpFill.addAll(fillList);
            fillList.clear();
        }

        ArrayList<AdCostItem> tmpCost = new ArrayList<AdCostItem>();
        if (!TadUtil.isEmpty(costList)) {
            tmpCost.addAll(costList);
            costList.clear();
        }

        // 数据为空
        if (TadUtil.isEmpty(tmpFill) && TadUtil.isEmpty(tmpCost)) {
            return null;
        }

        // buildJson runs later inside the task, and only on the copies.
        return new SendBatchTask(this, tmpFill, tmpCost, sendMessage);
    }

    /**
     * 打包json,完成后清空传入的列表
     */
    final String buildJson(ArrayList<AdFillItem> fillList, ArrayList<AdCostItem> costList) {
        // 内容为空
        if (TadUtil.isEmpty(fillList) && TadUtil.isEmpty(costList)) {
            // An empty string is what SavePingTask and SendBatchTask treat as nothing to send.
            return "";
        }

        // 接受数据之前，需要保证需要上报的内容不为空
        try {
            // Every report carries the config version, encrypted params, network type, app version
            // and channel id next to the item arrays.
            String configVersion = TadManager.getInstance().getConfigVersion();
            String data = TadUtil.getEncryptedParams();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("configversion", configVersion);
            jsonObject.put("data", data);
            jsonObject.put("", NetworkUtil.getNetworkType());
            jsonObject.put("appversion", AppVersionInfo.APP_VERSION);
            jsonObject.put("chid", AdSetting.getChidValue());

            // 组装fill数据
            mergeFills(fillList);
            // 放入json
            if (!TadUtil.isEmpty(fillList)) {
                // By now mergeFills has folded the fill list into its first item, so this array
                // normally holds one object; items whose toJson gives null are left out.
                JSONArray array = new JSONArray();
                for (AdFillItem fill : fillList) {
                    JSONObject obj = fill.toJson();
                    if (obj != null) {
                        array.put(obj);
                    }
                }
                jsonObject.put("adfill", array);
            }

            if (!TadUtil.isEmpty(costList)) {
                JSONArray array = new JSONArray();
                for (AdCostItem cost : costList) {
                    JSONObject obj = cost.toJson();
                    if (obj != null) {
                        array.put(obj);
                    }
                }
                jsonObject.put("adcost", array);
            }

            return jsonObject.toString();
        } catch (Throwable e) {
            // Any failure is only logged and the method falls through to return an empty string,
            // so the batch content is dropped rather than kept for later.
            SLog.e(e.getLocalizedMessage() + "");
        } finally {
            // Runs on success and failure alike; for getJson these are the batch's own fields, for
            // SendBatchTask its private copies.
            if (!TadUtil.isEmpty(fillList)) {
                fillList.clear();
            }

            if (!TadUtil.isEmpty(costList)) {
                costList.clear();
            }
        }

        return "";
    }

    /**
     * 合并fill数据
     */
    private void mergeFills(ArrayList<AdFillItem> fills) {
        if (TadUtil.isEmpty(fills)) {
            return;
        }

        // sort一下,相同数据排列在一起
        Collections.sort(fills);

        // Sorting requires AdFillItem to be Comparable; equal items end up next to each other,
        // which the 1 placeholder scheme below relies on.
        Iterator<AdFillItem> iterator = fills.iterator();
        // The first sorted item survives and every later one is merged into it and removed through
        // the iterator, leaving a list of one item.
        AdFillItem last = iterator.next();

        // 缓存上次的值. 便于和下一个item的值做对比
        String ids = last.adIds;
        String reportIds = last.reportIds;
        StringBuilder sbIds = new StringBuilder(ids);
        StringBuilder sbReportIds = new StringBuilder(reportIds);

        // Example: adIds a, a, b, b become a,1,b,1, because a value is written out only when it
        // differs from the last value written and 1 stands in otherwise; reportIds are encoded the
        // same way independently.
        while (iterator.hasNext()) {
            final AdFillItem cur = iterator.next();
            last.merge(cur);

            sbIds.append(",");
            sbReportIds.append(",");

            // 相同则用1补位,否则用当前的取值补位
            if (TadUtil.isEqual(cur.adIds, ids)) {
                sbIds.append("1");
            } else {
                ids = cur.adIds;
                sbIds.append(cur.adIds);
            }

            // 相同则用1补位,否则用当前的取值补位
            if (TadUtil.isEqual(cur.reportIds, reportIds)) {
                sbReportIds.append("1");
            } else {
                reportIds = cur.reportIds;
                sbReportIds.append(cur.reportIds);
            }

            iterator.remove();
        }
        // The joined strings replace the survivor's ids only after the loop, so the merge calls
        // above still see its original values.
        last.adIds = sbIds.toString();
        last.reportIds = sbReportIds.toString();
    }
}
