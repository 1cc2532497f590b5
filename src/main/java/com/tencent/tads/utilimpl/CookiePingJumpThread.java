/*
 * On a background thread, sends a ping to the given URL with the encoded user data attached. Only
 * when the server answers with a status from 1 to 399 does it open a page in the app through the
 * supplied intent, chosen from the vid or cid query parameter of the given Uri.
 */
package com.tencent.tads.utilimpl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

class CookiePingJumpThread extends Thread {
  final TadUtilImpl impl;
  private final String url;
  private final Intent intent;
  private final Context context;
  private final Uri uri;

  CookiePingJumpThread(TadUtilImpl impl, String url, Context context, Uri uri, Intent intent) {
    this.impl = impl;
    this.url = url;
    this.context = context;
    this.uri = uri;
    this.intent = intent;
  }

  @Override
  public void run() {
    SLog.d(TadUtilImpl.TAG, "cookiePing run");
    HttpURLConnection conn = null;
    String data = TadUtil.getUserData(null);
    try {
      // URLEncoder turns spaces into "+", and the replace makes them "%20", so "a b" becomes
      // "a%20b"; if encoding throws, the raw data is sent.
      data = URLEncoder.encode(data, "UTF-8");
      data = data.replace("+", "%20");
    } catch (Throwable tt) {
    }
    boolean connectSuccess = false;
    try {
      // The data is joined with "&", so url is expected to already carry a query string.
      URL urlobj = new URL(url + "&data=" + data);
      SLog.d(TadUtilImpl.TAG, "url: " + urlobj);
      conn = (HttpURLConnection)urlobj.openConnection();
      conn.setInstanceFollowRedirects(true);
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.connect();
      int responseCode = conn.getResponseCode();
      SLog.d(TadUtilImpl.TAG, "cookiePing response:" + responseCode);
      // Statuses 1 to 399 count as success; a malformed URL or an I/O error leaves connectSuccess
      // false, and no page is opened.
      if (responseCode > 0 && responseCode < 400) {
        connectSuccess = true;
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    if (connectSuccess) {
      if (context != null) {
        SLog.d(TadUtilImpl.TAG, "cookiePing run finish!");
        String vid = uri.getQueryParameter("vid");
        SLog.d(TadUtilImpl.TAG, "jump: " + uri + "--" + vid);
        // vid takes precedence over cid: vid opens a video (action=5) and cid opens a cover
        // (action=1), and when neither is present nothing is started.
        if (!TextUtils.isEmpty(vid)) {
          intent.setData(Uri.parse("tenvideo2://?action=5&video_id=" + vid));
          context.startActivity(intent);
        } else {
          String cid = uri.getQueryParameter("cid");
          if (!TextUtils.isEmpty(cid)) {
            intent.setData(Uri.parse("tenvideo2://?action=1&cover_id=" + cid + "&notice=1"));
            context.startActivity(intent);
          }
        }
      }
    }
  }
}
