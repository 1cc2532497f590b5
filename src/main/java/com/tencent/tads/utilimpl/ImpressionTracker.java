/*
 * Reports an ad impression once a tracked ad view has stayed visible enough for a configured
 * number of consecutive checks. Tracked items sit in a shared static list, and every walk over
 * that list synchronizes on the list itself. A single runnable on the main looper is posted when
 * the singleton is first created; it checks every item each interval and then reposts itself.
 * Items are dropped once reported, when their view has been collected, when tracking is configured
 * off, or when they belong to another channel. Loaders are registered per channel so that a
 * channel page view can be forwarded to them.
 */
package com.tencent.tads.utilimpl;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.service.AdConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

/*
 * 跟踪广告视图的曝光，满足曝光规则时进行曝光汇报
 */
public class ImpressionTracker {

    private static final String TAG = "TadImpressionUtil";
    private static ImpressionTracker instance = null;
    /**
     * Holds one loader per channel name.
     */
    private static ConcurrentHashMap<String, ChannelAdLoader> channelLoaders = new ConcurrentHashMap<String, ChannelAdLoader>();
    private static ArrayList<ImpressionItem> impressionItems = new ArrayList<ImpressionItem>();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is null until getInstance creates it, so calling startDetection before that posts
     * nothing.
     */
    private static ImpressionRunnable impressionRunnable = null;

    /**
     * Forwards a page view to the channel's registered loader, then keeps only the items of that
     * channel, compared ignoring case; a null channel matches no item, so every item is dropped.
     */
    public static void reportChannelPv(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            ChannelAdLoader loader = channelLoaders.get(channel);
            if (loader != null) {
                loader.doStreamPv();
            }
        }
        if (impressionItems != null) {
            synchronized (impressionItems) {
                for (Iterator<ImpressionItem> iter = impressionItems.iterator(); iter.hasNext();) {
                    ImpressionItem impressionItem = iter.next();
                    if (!impressionItem.channel.equalsIgnoreCase(channel)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    public static void registerLoader(ChannelAdLoader loader) {
        if (loader != null && !TextUtils.isEmpty(loader.channel)) {
            // ConcurrentHashMap.contains checks values, so the same loader is not put twice, but a
            // different loader for an existing channel replaces the old one.
            if (!channelLoaders.contains(loader)) {
                channelLoaders.put(loader.channel, loader);
            }
        }
    }

    /**
     * Reads the check interval in milliseconds from AdConfig; zero or a negative value falls back
     * to 100, so a configured -5 gives 100.
     */
    private static int getDetectInterval() {
        int interval = AdConfig.getInstance().getImpressionUnit();
        return interval <= 0 ? 100 : interval;
    }

    /**
     * Holds one tracked ad view. Views are held weakly, and remainingCount counts the visible
     * checks still needed before a report, with -1 meaning done or not tracked.
     */
    private static class ImpressionItem {

        private WeakReference<View> viewRef;
        private WeakReference<View> containerViewRef;
        private Object orderItem;
        private String channel;
        private int index;
        private int remainingCount;

        public ImpressionItem(View view, View containerView, Object orderItem, int index) {
            this.viewRef = new WeakReference<View>(view);
            this.containerViewRef = new WeakReference<View>(containerView);
            this.orderItem = orderItem;
            this.index = index;
            // A negative configured count becomes -1, which checkImpressions removes on its next
            // pass.
            if (AdConfig.getInstance().getImpressionCount() >= 0) {
                this.remainingCount = AdConfig.getInstance().getImpressionCount();
            } else {
                this.remainingCount = -1;
            }
            // Any object other than TadOrder or TadEmptyItem gets an empty channel.
            if (this.orderItem instanceof TadOrder) {
                this.channel = ((TadOrder) this.orderItem).channel;
            } else if (this.orderItem instanceof TadEmptyItem) {
                this.channel = ((TadEmptyItem) this.orderItem).channel;
            } else {
                this.channel = "";
            }
        }

        public void setRemainingCount(int count) {
            // Values below -1 are ignored, so -1 stays the lowest state.
            if (count >= -1) {
                remainingCount = count;
            }
        }

        public int getRemainingCount() {
            return remainingCount;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (o instanceof ImpressionItem) {
                ImpressionItem impressionItem = (ImpressionItem) o;
                if (this.index != impressionItem.index || !this.orderItem.equals(impressionItem.orderItem)) {
                    result = false;
                }
            }
            return result;
        }

    }

    private ImpressionTracker() {
    }

    /**
     * This is a lazy singleton: the first call also creates the checking runnable and posts its
     * first run.
     */
    public static synchronized ImpressionTracker getInstance() {
        if (instance == null) {
            instance = new ImpressionTracker();
            instance.initDetection();
        }
        return instance;
    }

    /*
     * viewContainer 为广告视图所在的容器，可为空
     */
    public void addImpressionItem(View v, View viewContainer, Object orderItem, int index) {
        if (impressionItems == null) {
            impressionItems = new ArrayList<ImpressionItem>();
        }
        synchronized (impressionItems) {
            ImpressionItem impressionItem = new ImpressionItem(v, viewContainer, orderItem, index);
            for (ImpressionItem item : impressionItems) {
                // When the same index and order are already tracked, the new item is discarded,
                // and its view and container are not tracked.
                if (item.equals(impressionItem)) {
                    return;
                }
            }
            impressionItems.add(impressionItem);
        }
        SLog.v(TAG, "addImpressionItem: View: " + v + " orderItem: " + orderItem);
    }

    /**
     * Posts one run after the interval; each run reposts itself, so this only starts or restarts
     * the loop.
     */
    public static synchronized void startDetection() {
        SLog.v(TAG, "start");
        if (mainHandler != null && impressionRunnable != null) {
            mainHandler.postDelayed(impressionRunnable, getDetectInterval());
            SLog.v(TAG, "mTadImpRunnable start");
        }
    }

    /**
     * Runs on the main looper, so view geometry is read on the UI thread; the interval is re-read
     * for every repost.
     */
    private class ImpressionRunnable implements Runnable {

        @Override
        public void run() {
            try {
                checkImpressions();
                if (mainHandler != null) {
                    mainHandler.postDelayed(this, getDetectInterval());
                }
            } catch (Exception e) {
                // If checkImpressions throws, the repost is skipped and the loop stays stopped
                // until startDetection is called again.
                SLog.v(TAG, "TadImpressionRunnable error:\n" + Log.getStackTraceString(e));
            }
        }

    }

    private void initDetection() {
        SLog.v(TAG, "startDetect");
        if (impressionRunnable == null) {
            impressionRunnable = new ImpressionRunnable();
        }
        startDetection();
    }

    /*
     * 曝光规则 -- 可见面积占测量面积的比例达到配置值以上才算曝光
     * a. 可见性返回false(与屏幕无交集)的时候视view为不满足曝光条件
     * b. 全局可见区域与本地可见区域全等时不算曝光
     */
    private boolean isViewVisible(View orderView, View viewContainer) {
        boolean ratioValid = false;
        if (orderView == null) {
            SLog.v(TAG, "viewDetect: view is null");
        } else {
            Rect r = new Rect();
            orderView.getGlobalVisibleRect(r);

            Rect rect = new Rect();
            // 控件本身在屏幕中可见的区域
            boolean isVisible = orderView.getLocalVisibleRect(rect); // 部分可见和完全可见都返回true
            int area = (rect.right-rect.left)*(rect.bottom-rect.top);
            
            // 控件容器在屏幕中可见的区域
            boolean containerVisible;
            int area1 = area;
            if (viewContainer != null) {
                Rect r2 = new Rect();
                containerVisible = viewContainer.getLocalVisibleRect(r2);
                int area2 = (r2.right-r2.left)*(r2.bottom-r2.top);
                // With a container, the smaller of the view's and the container's visible areas is
                // used.
                area = area1 <= area2 ? area1 : area2;
            }else
            {
                containerVisible = true;
            }
            
            if (isVisible && containerVisible) {
                // Multiplying by 100 makes the ratio a percentage of the measured size: a 200x100
                // view with 200x50 visible and a ratio of 50 gives 10000*100 >= 20000*50, which
                // passes.
                ratioValid = area * 100 >= orderView.getMeasuredWidth()*orderView.getMeasuredHeight() * AdConfig.getInstance().getImpressionRatio();
                if (r.left == rect.left && r.right == rect.right && r.top == rect.top && r.bottom == rect.bottom) {
                    return false;
                }
            }
        }
        // A null view, or a view or container with no part on screen, gives false.
        return ratioValid;
    }

    /*
     * 判断广告是否满足需要汇报的条件
     */
    private void checkImpressions() {
        if (impressionItems != null) {
            synchronized (impressionItems) {
                for (ListIterator<ImpressionItem> iter = impressionItems.listIterator(); iter.hasNext();) {
                    ImpressionItem impressionItem = iter.next();
                    // 非当前频道的广告移除
                    if (impressionItem.index == 1 && !(impressionItem.channel.equalsIgnoreCase(TadEventManager.getCurrentLoader().channel))) {
                        iter.remove();
                        continue;
                    }

                    int remainingCount = impressionItem.getRemainingCount();
                    if (remainingCount <= -1) {
                        // 已经触发了曝光，或者配置为不检测
                        iter.remove();
                        continue;
                    }

                    View orderView = impressionItem.viewRef.get();
                    Object adObject = impressionItem.orderItem;
                    if (orderView != null && adObject != null) {
                        // The count is re-read on every pass; if it has turned negative since the
                        // item was made, the item is left unchanged this pass.
                        int count = AdConfig.getInstance().getImpressionCount(); // 负数不检测
                        if (count >= 0) {
                            if (isViewVisible(orderView, impressionItem.containerViewRef.get())) {
                                // remainingCount acts as a streak: with a count of 2, consecutive
                                // visible passes go 2 to 1, 1 to 0, and the third pass reports;
                                // one invisible pass resets it to 2.
                                if (remainingCount == 0) {
                                    SLog.v(TAG, "pingFodderAd: " + adObject);
                                    // Only TadOrder and TadEmptyItem are reported; any other
                                    // object is still removed without a report.
                                    if (adObject instanceof TadOrder) {
                                        ReportSender.reportOrder((TadOrder) adObject, true);
                                    } else if (adObject instanceof TadEmptyItem) {
                                        ReportSender.reportEmpty((TadEmptyItem) adObject, true);
                                    }
                                    // 广告达到曝光条件，汇报完毕 移除
                                    impressionItem.setRemainingCount(-1);
                                    iter.remove();
                                    continue;
                                } else {
                                    SLog.v(TAG, "set repeatCount to: " + (remainingCount - 1));
                                    impressionItem.setRemainingCount(remainingCount - 1);
                                }
                            } else { // 不满足isvisible
                                impressionItem.setRemainingCount(count);
                                continue;
                            }
                        }
                    } else {
                        SLog.v(TAG, orderView + "-" + adObject);
                        // A collected view or a null order can never be reported: it is dropped.
                        iter.remove();
                    }
                }
            }
        }
    }
}
