/*
 * Runs one ad request on whatever thread executes it. It tells the request's callback that timing
 * has begun, then posts the request JSON to its URL with a timeout chosen by network type. In test
 * mode a canned response is looked up first, in app assets and then on external storage, and the
 * network is used only when none is found. A non-null response goes to callback.finish and a null
 * one to callback.reportFailure.
 */
package com.tencent.tads.http;

import android.os.Environment;
import android.text.TextUtils;

import com.tencent.ads.utility.AdNetUtils;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.utilimpl.AdHttpUtils;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TadRequestTask implements Runnable {
  
  private TadRequest request;

  public TadRequestTask(TadRequest request) {
    super();
    this.request = request;
  }

  @Override
  public void run() {
    RequestCallback callback = request.getCallback();
    if (callback != null) {
      // start() runs before the lookup and the POST, so the callback's measured time covers the
      // whole request.
      callback.start();
    }
    String url = request.getUrl();
    String postData = request.getPostJson();
    int timeout = getTimeout();
    String response = loadTestResponse(postData);
    // Outside test mode the test response is always empty, so this falls through to the real POST.
    if (TextUtils.isEmpty(response)) {
      response = AdHttpUtils.postJson(url, postData, timeout);
    }
    SLog.d("TadRequestTask", "url: " + url);
    SLog.d("TadRequestTask", "post json: " + postData);
    SLog.d("TadRequestTask", "response json: " + response);
    if (callback != null) {
      if (response != null) {
        callback.finish(response);
      } else {
        callback.reportFailure();
      }
    }
  }

  /**
   * Takes the per-network timeout in seconds from TadManager, uses 30 for other network types or
   * for any value below 3, and returns milliseconds. For example, a wifi setting of 10 gives
   * 10000, and a setting of 2 gives 30000.
   */
  private int getTimeout() {
    int timeout = 30;
    String networkType = TadUtil.getCachedIdentifier();
    if ("wifi".equals(networkType)) {
      timeout = TadManager.getInstance().getWifiTimeout();
    } else if ("wwan".equals(networkType)) {
      timeout = TadManager.getInstance().getWwanTimeout();
    }
    if (timeout < 3) {
      timeout = 30;
    }
    return timeout * 1000;
  }

  /**
   * Builds a file name from the request's adtype, plus an underscore and the first slot's loid
   * when present; adtype 1 with loid 5 gives 1_5.txt. It tries the test folder in assets, then a
   * package folder and then a shared folder on external storage, creating missing folders, and
   * returns the file text or an empty string.
   */
  private String loadTestResponse(String postData) {
    String response = "";
    if (!SLog.isTestMode()) {
      response = "";
    } else {
      String loidString = null;
      InputStream is = null;
      try {
        String jsonString = postData;
        JSONObject reqJson = new JSONObject(jsonString);
        loidString = reqJson.getString("adtype");
        if (reqJson.has("slot")) {
          JSONArray ja = reqJson.optJSONArray("slot");
          if (ja.length() > 0) {
            JSONObject slotJson = ja.getJSONObject(0);
            if (slotJson.has("loid")) {
              loidString += "_" + slotJson.optString("loid");
            }
          }
        }
      } catch (JSONException e) {
        // do nothing
      }
      try {
        is = Utils.CONTEXT.getAssets().open("" + File.separator + "test" + File.separator + loidString + ".txt");
      } catch (Exception e) {
        SLog.e(e.getMessage());
      }
      if (is == null) {
        sd: try {
          String testloc = Environment.getExternalStorageDirectory().getPath() + File.separator + ""
              + File.separator + Utils.CONTEXT.getApplicationContext().getPackageName() + File.separator
              + "test" + File.separator;
          File file = new File(testloc);
          if (!file.exists()) {
            file.mkdirs();
          }
          file = new File(testloc + loidString + ".txt");
          if (!file.exists()) {
            testloc = Environment.getExternalStorageDirectory().getPath() + File.separator + "" + File.separator
                + "commen" + File.separator + "test" + File.separator;
            file = new File(testloc);
            if (!file.exists()) {
              file.mkdirs();
            }
            file = new File(testloc + loidString + ".txt");
          }
          if (!file.exists()) {
            // The labelled break leaves is null when the file exists in neither folder, so the
            // empty response is returned.
            break sd;
          }
          is = new FileInputStream(file);
        } catch (Exception e) {
          SLog.e(e.getMessage());
        }
      }
      if (is != null) {
        try {
          response = AdNetUtils.readStream(is);
        } catch (IOException e) {
          SLog.e(e.getMessage());
        }
      }
    }
    return response;
  }

}
