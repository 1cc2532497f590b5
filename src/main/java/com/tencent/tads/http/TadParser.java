/*
 * Turns a JSON ad response into per-channel ad slots and a map of orders, both stored on a
 * ChannelAdResult. parseResponse reads the index array and builds one ChannelAdItem per channel.
 * Each item gets either the splash slot (page type 1) or the full set of other slot kinds, each
 * built by parseTadItem. parseOrders then fills a map keyed by order id through parseOrder, which
 * walks every key of one order object and hands nested values to small helpers. Any exception in
 * parseResponse makes it return false and leaves the result untouched.
 */
package com.tencent.tads.http;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.ads.data.AdShareInfo;
import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static parsing helpers; every method works only on its arguments.
 */
public class TadParser {
  
  /**
   * Returns true only when the response is non-empty, tadResult is non-null, the error code read
   * from the response is 0 and parsing completes without an exception; on every other path nothing
   * is written to tadResult.
   */
  public static boolean parseResponse(String response, ChannelAdResult tadResult) {
    boolean isOk = true;
    if (TextUtils.isEmpty(response) || tadResult == null) {
      isOk = false;
    } else {
      // Both maps are filled locally and handed to tadResult only after every channel and order
      // has been parsed, so a failure midway leaves tadResult exactly as it was.
      HashMap<String, ChannelAdItem> channelAds = new HashMap<String, ChannelAdItem>();
      HashMap<String, TadOrder> orders = new HashMap<String, TadOrder>();
      try {
        JSONObject jsonResponse = new JSONObject(response);
        int errorCode = jsonResponse.getInt("");
        if (errorCode == 0) {
          String indexStr = jsonResponse.getString("index");
          // The index value is read as text and then parsed a second time as a JSON array of
          // channel entries.
          JSONArray channelAdJSON = new JSONArray(indexStr);
          String reqId = tadResult.reqId;
          // Page type 1 selects the splash layout: only the splash slot is parsed, and parseOrders
          // is told to preset each order's icon.
          boolean isSplash = tadResult.pageType == 1;
          int length = channelAdJSON.length();
          for (int i = 0; i < length; i++) {
            JSONObject obj = channelAdJSON.getJSONObject(i);
            String channel = obj.getString("channel");
            ChannelAdItem cai = new ChannelAdItem();
            cai.setChannel(channel);
            if (isSplash) {
              cai.setSplashAd(parseTadItem("splash", obj, reqId));
            } else {
              cai.setFocusAd(parseTadItem("focus", obj, reqId));
              cai.setStreamAd(parseTadItem("stream", obj, reqId));
              cai.setPicAd(parseTadItem("", obj, reqId));
              cai.setSponsoredAd(parseTadItem("tv_title", obj, reqId));
              cai.setPosterAd(parseTadItem("tv_poster", obj, reqId));
              cai.setBannerAd(parseTadItem("tv_banner", obj, reqId));
              cai.setDetailBannerAd(parseTadItem("tv_detail_banner", obj, reqId));
              cai.setStandbyAd(parseTadItem("tv_standby", obj, reqId));
              cai.setExitAd(parseTadItem("tv_exit", obj, reqId));
            }
            // A repeated channel name replaces the earlier item, so the last entry for a channel
            // wins.
            channelAds.put(channel, cai);
          }
          // Orders are parsed after all channels; a response without an order key leaves the map
          // empty instead of failing.
          parseOrders(orders, jsonResponse, isSplash);
          tadResult.setOrders(orders);
          tadResult.setChannelAds(channelAds);
        } else {
          isOk = false;
        }
      } catch (Exception e) {
        isOk = false;
      }
    }
    return isOk;
  }
  
  /**
   * Returns null when posKey is empty, obj is null, the key is absent or its value is not a JSON
   * object. Otherwise it builds a TadItem from rot, seq and server_data, with optString giving
   * empty strings for missing fields, and copies the request id onto it.
   */
  private static TadItem parseTadItem(String posKey, JSONObject obj, String reqId) {
    TadItem item = null;
    if (TextUtils.isEmpty(posKey) || obj == null) {
      // do nothing
    } else {
      if (obj.has(posKey)) {
        JSONObject tad = obj.optJSONObject(posKey);
        if (tad != null) {
          String rot = tad.optString("rot");
          String seq = tad.optString("seq");
          String serverData = tad.optString("server_data");
          item = new TadItem(rot, seq, serverData);
          item.setLoc(tad.optString(""));
          item.setReqId(reqId);
        }
      }
    }
    return item;
  }
  
  /**
   * Adds each parsed order to the map under its oid. Orders that fail to parse or have no oid are
   * dropped, and a later order with the same oid overwrites the earlier one. A JSONException from
   * a bad element propagates to parseResponse, which then reports failure.
   */
  private static void parseOrders(HashMap<String, TadOrder> orders, JSONObject jsonResponse, boolean isSplash)
    throws JSONException {
    if (orders == null || jsonResponse == null) {
      // do nothing
    } else {
      if (jsonResponse.has("order")) {
        JSONArray array = jsonResponse.optJSONArray("order");
        int size = array.length();
        for (int i = 0; i < size; i++) {
          JSONObject obj = array.getJSONObject(i);
          if (obj != null) {
            TadOrder order = parseOrder(obj, isSplash);
            if (order != null) {
              String key = order.oid;
              if (key != null) {
                orders.put(key, order);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Builds one order by looping over every key of obj in the object's own iteration order and
   * copying the fields it recognises; unknown keys are ignored. Numeric fields are set only when
   * TadUtil.isNumeric accepts the text, so rejected text keeps the TadOrder default. Any exception
   * or error while reading makes the whole order null, which parseOrders then skips.
   */
  private static TadOrder parseOrder(JSONObject obj, boolean isSplash) {
    TadOrder order = (obj == null) ? null : new TadOrder();
    if (order != null) {
      if (isSplash) {
        // Splash orders start with an empty icon; a non-empty icon value met later in the loop
        // replaces it.
        order.icon = "";
      }
      Iterator<String> itor = obj.keys();
      try {
        // The creative id is read before the loop because the creative_click_map branch needs it
        // and keys arrive in no fixed order. If the id is absent, that branch does nothing.
        String cid = null;
        if (obj.has("")) {
          cid = obj.getString("");
          order.cid = cid;
        }
        while (itor.hasNext()) {
          String key = itor.next();
          if (TextUtils.isEmpty(key)) {
            continue;
          }
          // The key came from obj itself, so get does not throw here. JSONObject.NULL is not Java
          // null, so this check does not skip JSON nulls; String.valueOf turns them into the text
          // null.
          Object value = obj.get(key);
          if (value == null) {
            continue;
          }
          if (key.equals("")) {
            order.oid = String.valueOf(value);
          } else if (key.equals("soid")) {
            order.soid = String.valueOf(value);
          } else if (key.equals("")) {
            order.loc = String.valueOf(value);
          } else if (key.equals("timelife")) {
            // Text that isNumeric rejects leaves the field unchanged. Accepted text still goes
            // through Integer.parseInt, and a value too large for an int throws, which nulls the
            // whole order through the catch below.
            if (TadUtil.isNumeric(String.valueOf(value))) {
              // 广告本身的超时时间
              order.timelife = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("ping_data")) {
            order.pingData = String.valueOf(value);
          } else if (key.equals("click_data")) {
            order.clickData = String.valueOf(value);
          } else if (key.equals("seq")) {
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.seq = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("beginDate")) {
            order.beginDate = String.valueOf(value);
          } else if (key.equals("endDate")) {
            order.endDate = String.valueOf(value);
          } else if (key.equals("monitorUrl")) {
            order.monitorUrl = String.valueOf(value);
          } else if (key.equals("resource_url0")) {
            order.resourceUrl0 = String.valueOf(value);
          } else if (key.equals("image_urls")) {
            // Kept only when the value is a JSON object, stored as its serialised text; arrays and
            // plain strings are ignored.
            if (value instanceof JSONObject) {
              order.imgUrls = value.toString();
            }
          } else if (key.equals("image_urls1")) {
            if (value instanceof JSONObject) {
              order.imgUrls1 = value.toString();
            }
          } else if (key.equals("banner_url")) {
            order.bannerUrl = String.valueOf(value);
          } else if (key.equals("resource_h5") || key.equals("resource_url1")) {
            // 两套字段名，其实是一模一样的
            order.resourceUrl1 = String.valueOf(value);
          } else if (key.equals("url")) {
            order.url = String.valueOf(value);
          } else if (key.equals("sub_type")) {
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.subType = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("imagew")) {
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.fodderWidth = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("imageh")) {
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.fodderHeight = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("url_type")) {
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.openUrlType = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("text")) {
            order.text = String.valueOf(value);
          } else if (key.equals("title")) {
            order.title = String.valueOf(value);
          } else if (key.equals("subtitle")) {
            order.subTitle = String.valueOf(value);
          } else if (key.equals("navTitle")) {
            order.navTitle = String.valueOf(value);
          } else if (key.equals("abstract")) {
            order.abstractStr = String.valueOf(value);
          } else if (key.equals("thumbnails")) {
            order.thumbnails = String.valueOf(value);
          } else if (key.equals("icon")) {
            // An empty value is ignored, so it never overwrites an icon already set.
            if (!TextUtils.isEmpty((String.valueOf(value)))) {
              order.icon = String.valueOf(value);
            }
          } else if (key.equals("")) {
            // DSP渠道解析
            if (!TextUtils.isEmpty(String.valueOf(value))) {
              order.dspName = String.valueOf(value);
            }
          } else if (key.equals("volume")) {
            // 视频音量解析
            if (TadUtil.isNumeric(String.valueOf(value))) {
              int volume = Integer.parseInt(String.valueOf(value));
              // Only values from 0 to 100 are kept: a numeric 80 is stored, while a numeric 150
              // leaves the default.
              if (volume >= 0 && volume <= 100) {
                order.volume = volume;
              }
            }
          } else if (key.equals("video")) {
            // 视频vid解析
            String vid = String.valueOf(value);
            order.playVid = vid;
          } else if (key.equals("video_timelife")) {
            // 视频时长
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.videoTimeLife = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("h5_timelife")) {
            // h5曝光时长
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.h5TimeLife = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("banner_timelife")) {
            // 海报曝光时长
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.bannerTimeLife = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("pvLimit")) {
            // 单广告限制量解析
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.pvLimit = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("")) {
            // 单广告PV频控
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.pvFcs = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("pv_type")) {
            // 单广告PV类型
            if (TadUtil.isNumeric(String.valueOf(value))) {
              order.pvType = Integer.parseInt(String.valueOf(value));
            }
          } else if (key.equals("reportUrlOther")) {
            // 曝光第三方监控上报
            if (value instanceof JSONArray) {
              // Only array values are used. parseUrlList returns null for an empty array, so this
              // list may end up null.
              order.mmaExpApiList = parseUrlList((JSONArray) value);
            }
          } else if (key.equals("reportUrlSdk")) {
            // 曝光第三方SDK上报
            if (value instanceof JSONArray) {
              order.mmaExpSdkList = parseUrlList((JSONArray) value);
            }
          } else if (key.equals("clickReportUrlOther")) {
            // 点击第三方监控上报
            if (value instanceof JSONArray) {
              // The helper writes both click lists onto the order itself instead of returning
              // them.
              parseClickReportUrls((JSONArray) value, order);
            }
          } else if (key.equals("share_landing_page")) {
            // 分享信息解析
            if (value instanceof JSONObject) {
              parseShareInfo(order, ((JSONObject) value));
            }
          } else if (key.equals("params")) {
            // 开屏显示/隐藏广告logo
            if (value instanceof JSONObject) {
              // An object is stored as text and also decoded into the logo and interface flags;
              // any other type is stored only as text and leaves those flags untouched.
              parseParamInfo(order, ((JSONObject) value));
            } else {
              order.params = String.valueOf(value);
            }
          } else if (key.equals("creative_click_map")) {
            // Depends on the creative id read before the loop; without it the map is ignored.
            if (!TextUtils.isEmpty(cid)) {
              parseCreativeClickMap(order, cid, value);
            }
          } else if (key.equals("")) {
            if (value instanceof JSONArray) {
              replaceWebpFodders((JSONArray) value, order);
            }
          } else if (key.equals("advertiser")) {
            // 获取广告主信息
            if (value instanceof JSONObject) {
              parseAdvertiserInfo(order, ((JSONObject) value));
            }
          }
        }
      } catch (Throwable e) {
        SLog.e("parseOrder: " + e);
        order = null;
      }
    }
    return order;
  }
  
  /**
   * Stores the raw params text on the order, derives the hideLogo and safeInterface flags from two
   * string fields, and logs both flags.
   */
  private static void parseParamInfo(TadOrder order, JSONObject jsonObject) {
    order.params = jsonObject.toString();
    if (jsonObject != null) {
      order.hideLogo = "".equals(jsonObject.optString("hideLogo"));
      order.safeInterface = "".equals(jsonObject.optString("safeInterface"));
    }
    SLog.v(
      "TadParser", "parseParamInfo: hideLogo: " + order.hideLogo + " safeInterface: " + order.safeInterface);
  }
  
  /**
   * Collects the url field of each element that TadUtil.isHttpUrl accepts. Returns null for a null
   * or empty array. A non-object element stops the loop early, but the URLs gathered so far are
   * still returned.
   */
  private static ArrayList<String> parseUrlList(JSONArray jsonArray) {
    ArrayList<String> urlList = null;
    if (jsonArray == null || jsonArray.length() == 0) {
      // do nothing
    } else {
      urlList = new ArrayList<String>();
      try {
        int arraySize = jsonArray.length();
        for (int i = 0; i < arraySize; i++) {
          JSONObject obj = jsonArray.getJSONObject(i);
          String url = obj.optString("url");
          
          if (TadUtil.isHttpUrl(url)) {
            urlList.add(url);
          }
        }
      } catch (JSONException e) {
        // do nothing
      }
    }
    return urlList;
  }
  
  /**
   * Splits click monitor URLs by reporttype: 1 goes to the web list, and anything else goes to the
   * SDK list, including a missing field that optInt reads as 0. Both lists are assigned even when
   * a bad element stops the loop, so they hold whatever was collected up to that point.
   */
  private static void parseClickReportUrls(JSONArray jsonArray, TadOrder order) {
    if (jsonArray == null || order == null || jsonArray.length() == 0) {
      // do nothing
    } else {
      ArrayList<String> webUrls = new ArrayList<String>();
      ArrayList<String> sdkUrls = new ArrayList<String>();
      try {
        int arraySize = jsonArray.length();
        for (int i = 0; i < arraySize; i++) {
          JSONObject obj = jsonArray.getJSONObject(i);
          String url = obj.optString("url");
          int type = obj.optInt("reporttype");
          // 1为web 其余为sdk
          if (TadUtil.isHttpUrl(url)) {
            if (type == 1) {
              webUrls.add(url);
            } else {
              sdkUrls.add(url);
            }
          }
        }
      } catch (JSONException e) {
        // do nothing
      }
      order.mmaClkApiList = webUrls;
      order.mmaClkSdkList = sdkUrls;
    }
  }
  
  /**
   * Looks up the entry for this creative id in the map and reads open_type, defaulting to -1 when
   * it is absent. Type 2 takes params whole as the video id; type 1 cuts a substring from params
   * that ends at the next & or at the end of the text. Any exception is swallowed, keeping
   * whatever was already set.
   */
  private static void parseCreativeClickMap(TadOrder order, String cid, Object value) {
    if (value == null || !(value instanceof JSONObject)) {
      return;
    }
    JSONObject creative_click_map = (JSONObject) value;
    try {
      if (creative_click_map == null || !creative_click_map.has(cid)) {
        return;
      }
      JSONObject creative = creative_click_map.getJSONObject(cid);
      int open_type = -1;
      if (creative.has("open_type")) {
        open_type = creative.getInt("open_type");
        // openSchemeType is written only when open_type is present, so an absent field leaves the
        // order default.
        order.openSchemeType = open_type;
      }
      if (open_type == 2) {
        // getString throws if params is missing, and the catch below then leaves videoVid
        // unchanged.
        order.videoVid = creative.getString("params");
      } else if (open_type == 1 && creative.has("params")) {
        String creative_params = creative.getString("params");
        if (creative_params != null) {
          int startIndex = creative_params.indexOf("");
          if (startIndex >= 0) {
            int endVid = creative_params.indexOf("&", startIndex);
            if (endVid < 0) {
              endVid = creative_params.length();
            }
            order.videoVid = creative_params.substring(startIndex + 4, endVid);
          }
        }
      }
    } catch (Throwable e) {
    }
  }
  
  /**
   * Only a non-empty name or logo overwrites the order's advertiser fields, so missing fields keep
   * earlier values; the result is logged either way.
   */
  private static void parseAdvertiserInfo(TadOrder order, JSONObject advertiser) {
    if (advertiser != null) {
      String name = advertiser.optString("name");
      String logo = advertiser.optString("logo");
      if (!TextUtils.isEmpty(name)) {
        order.advertiserName = name;
      }
      if (!TextUtils.isEmpty(logo)) {
        order.advertiserLogo = logo;
      }
    }
    SLog.v(
      "TadParser", "parseAdvertiserInfo: name: " + order.advertiserName + " logo: " + order.advertiserLogo);
  }
  
  /**
   * Creates share info only when is_custom passes the check and all four of logo, title, abstract
   * and url are non-empty; otherwise shareInfo is left as it was.
   */
  private static void parseShareInfo(TadOrder order, JSONObject obj) {
    if (obj != null) {
      String is_custom = obj.optString("is_custom");
      if (("").equals(is_custom)) {
        String logo = obj.optString("logo");
        String title = obj.optString("title");
        String desc = obj.optString("abstract");
        String url = obj.optString("url");
        boolean invalid = TextUtils.isEmpty(logo) || TextUtils.isEmpty(title) || TextUtils.isEmpty(desc)
          || TextUtils.isEmpty(url);
        if (!invalid) {
          order.shareInfo = new AdShareInfo(logo, title, desc, url);
        }
      }
    }
  }
  
  /**
   * On API 14 or later, with webp fodder enabled in TadManager, swaps resourceUrl0 for the url of
   * a webp entry whose name ends the current address and appears in that url. The query is cut off
   * first: for img/a.jpg?v=2 and an entry named a.jpg with url webp/a.jpg.webp, the text img/a.jpg
   * ends with a.jpg, so resourceUrl0 becomes webp/a.jpg.webp. inputStr is not updated after a
   * swap, so the last matching entry wins.
   */
  private static void replaceWebpFodders(JSONArray webpArray, TadOrder order) {
    boolean useWebpFodder = Build.VERSION.SDK_INT >= 14;
    if (useWebpFodder && TadManager.getInstance().isWebpFodderEnabled()) {
      SLog.d("useWebpFodder");
      
      String inputStr = order.resourceUrl0;
      if (inputStr != null && inputStr.contains("?")) { // filter special URL
        inputStr = inputStr.substring(0, inputStr.indexOf("?"));
      }
      
      JSONObject obj;
      String name;
      String url;
      
      int size = webpArray.length();
      
      for (int i = 0; i < size; i++) {
        try {
          obj = webpArray.getJSONObject(i);
          
          name = obj.getString("name");
          url = obj.getString("url");
          
          if (inputStr != null && inputStr.endsWith(name) && url != null && url.contains(name)) {
            SLog.d("useWebpFodder replace:" + url);
            order.resourceUrl0 = url;
          } else {
            SLog.i("useWebpFodder Not replace:" + name + "," + url + "," + inputStr);
          }
          
        } catch (JSONException e) {
          // A malformed entry is logged and skipped, and the remaining entries are still checked.
          SLog.e(e.getMessage());
        }
      }
    } else {
      SLog.d("NOT useWebpFodder");
    }
  }
}
