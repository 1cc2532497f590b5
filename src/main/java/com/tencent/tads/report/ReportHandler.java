package com.tencent.tads.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tencent.ads.utility.TaskExecutor;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Runs the reports on a thread of its own: 1 starts (the pings saved at the last stop are sent
 * again), -1 stops (what is unsent is saved), 2 sends a request, 4 keeps a request that wasn't
 * sent for the next flush, 5 flushes the batch and the kept requests (also every monitor interval
 * while started), 6 and 7 add a dp3 event or a cost to the batch.
 */
public class ReportHandler extends Handler {

    /**
     * Saved pings: each key is a request's getKey text, and each value is its retry count.
     */
    static final String PINGS = "com.tencent.tad.ping";
    private static ReportHandler instance;

    /**
     * The batch, pending and started are used only on the handler thread, so they need no lock.
     */
    private final ReportBatch batch = new ReportBatch();
    private final ArrayList<ReportRequest> pending = new ArrayList<ReportRequest>();
    private boolean started;
    private final Runnable periodicFlush = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    private ReportHandler(Looper looper) {
        super(looper);
    }

    public static synchronized ReportHandler getInstance() {
        if (instance == null) {
            HandlerThread thread = new HandlerThread("TadReport");
            // Started before its looper is asked for.
            thread.start();
            instance = new ReportHandler(thread.getLooper());
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                started = true;
                // The restored pings join pending before the flush, so they go out at once. The
                // flush also starts the periodic one.
                restorePings();
                flush();
                break;
            case -1:
                started = false;
                removeCallbacks(periodicFlush);
                // The save task gets copies, so the clears below do not empty what it saves. The
                // save runs off this thread.
                TaskExecutor.getInstance().execute(new SavePingTask(this, new ReportBatch(batch),
                        new ArrayList<ReportRequest>(pending)));
                batch.clear();
                pending.clear();
                break;
            case 2:
                // Sent on the executor, so the handler thread is not blocked.
                TaskExecutor.getInstance().execute(new SendReportTask((ReportRequest) msg.obj));
                break;
            case 4:
                // Waits for the next flush, either periodic or message 5.
                pending.add((ReportRequest) msg.obj);
                break;
            case 5:
                flush();
                break;
            case 6:
                batch.addFill((AdFillItem) msg.obj);
                break;
            case 7:
                batch.addCost((AdCostItem) msg.obj);
                break;
            default:
                break;
        }
    }

    private void flush() {
        // null when the batch has nothing to send.
        Runnable task = batch.createSendTask(obtainMessage(2));
        if (task != null) {
            TaskExecutor.getInstance().execute(task);
        }
        for (ReportRequest request : pending) {
            // Each kept request goes back through message 2, after the messages already queued.
            obtainMessage(2, request).sendToTarget();
        }
        pending.clear();
        // Removed first, so only one periodic flush is queued, and none once stopped. For example,
        // a monitor interval of 600 s flushes every 600000 ms.
        removeCallbacks(periodicFlush);
        if (started) {
            postDelayed(periodicFlush, AdConfig.getInstance().getMonitorInterval() * 1000L);
        }
    }

    /** Sends again what SavePingTask saved, and forgets it. */
    private void restorePings() {
        // Without a context, the saved pings stay for a later start.
        if (TadUtil.CONTEXT == null) {
            return;
        }
        SharedPreferences saved = TadUtil.CONTEXT.getSharedPreferences(PINGS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : saved.getAll().entrySet()) {
            // A value of any other type counts as no retries.
            int retryCount = entry.getValue() instanceof Integer ? (Integer) entry.getValue() : 0;
            // Keys that are not valid JSON give null and are dropped, but they are still cleared
            // below.
            ReportRequest request = ReportRequest.fromKey(entry.getKey(), retryCount);
            if (request != null) {
                pending.add(request);
            }
        }
        // Cleared only after every key is read, so each saved ping is restored once.
        saved.edit().clear().commit();
    }
}
