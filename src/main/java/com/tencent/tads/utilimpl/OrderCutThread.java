/*
 * Sends an order-cut request to the given URL with the encrypted parameters attached, then tells
 * the user the result through a ToastRunnable. Whatever the outcome, it then forces an ad config
 * refresh and schedules an ad refresh with zero delay.
 */
package com.tencent.tads.utilimpl;

import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

// 发送截单请求，并用Toast提示结果
class OrderCutThread extends Thread {
    final TadUtilImpl impl;
    private final String url;

    OrderCutThread(TadUtilImpl impl, String url) {
        this.impl = impl;
        this.url = url;
    }

    @Override
    public void run() {
        SLog.d(TadUtilImpl.TAG, "cookiePing run");
        HttpURLConnection conn = null;
        String data = TadUtil.getEncryptedParams();
        try {
            // Spaces become "%20" instead of "+"; if encoding fails, the unencoded parameters are
            // sent.
            data = URLEncoder.encode(data, "UTF-8");
            data = data.replace("+", "%20");
        } catch (Throwable tt) {
        }
        boolean sendsuccess = false;
        try {
            URL urlobj = new URL(url + "&data=" + data);
            SLog.d(TadUtilImpl.TAG, "url: " + urlobj);
            conn = (HttpURLConnection)urlobj.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            SLog.d(TadUtilImpl.TAG, "cookiePing response:" + responseCode);
            // A status from 1 to 399 is success; a malformed URL or an I/O error is swallowed and
            // counts as failure.
            if (responseCode > 0 && responseCode < 400) {
                sendsuccess = true;
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        String info = "";
        if (sendsuccess) {
            // The event manager state is reset only after a successful cut.
            TadEventManager.reset();
            info = "截单成功，请到指定页面刷新后查看广告";
        } else {
            info = "截单失败，请重新截单或联系漂亮的技术MM";
        }
        // The message goes through TadUtil.postDelayed rather than being shown from this worker
        // thread.
        TadUtil.postDelayed(new ToastRunnable(this, info), 0);
        AdConfig.getInstance().refresh(true);
        TadEventManager.scheduleRefresh(0L);
    }
}
