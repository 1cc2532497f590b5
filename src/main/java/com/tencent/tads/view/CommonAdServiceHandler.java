/*
 * Wraps another AdServiceHandler and passes most calls straight to it, adding two things: a share
 * flow that tries to attach a locally cached image, and status reports turned into JSON strings. A
 * share request stores its parameters in pendingShare and goes through shareInternal. If the image
 * is not cached yet, a progress bar is shown and a download starts. When the download finishes,
 * onReceived hides the bar and runs shareInternal again with waiting false, so the share goes out
 * with or without the image. Every report method ends in onTadStatusUpdate, which forwards the
 * JSON only when the TInfo strategy feature is on.
 */
package com.tencent.tads.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ImageLoad;
import com.tencent.ads.service.LoadService;
import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.ads.utility.CacheUtils;
import com.tencent.ads.view.AdView;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener;
import com.tencent.tads.main.ICommonLPTitleBar;
import com.tencent.tads.main.SLog;

import java.io.File;

import org.json.JSONObject;

public class CommonAdServiceHandler
  implements ImageLoad.LoadListener, AdServiceHandler
{
  /**
   * Receives every call this class does not handle itself; dispatchShare also hands the two WeChat
   * share types to it.
   */
  protected AdServiceHandler delegate;
  /**
   * True from loadShareImage until onReceived; while it is set, shareInternal neither reads the
   * cache file nor starts a second download.
   */
  boolean imageLoading = false;
  /**
   * Set only when shareInternal shows the progress bar; onReceived resumes a share only if this is
   * set, so a finished preload with no waiting share just clears imageLoading.
   */
  boolean progressShowing = false;
  /**
   * Each share method replaces this, so only the most recent request is resumed after a download.
   */
  ShareParams pendingShare = null;
  
  public CommonAdServiceHandler(AdServiceHandler delegate)
  {
    this.delegate = delegate;
  }
  
  /**
   * Warms the cache ahead of a share: the download runs only when no non-empty cached file exists
   * yet.
   */
  public void preloadShareImage(String url)
  {
    String localPath = CacheUtils.getCachePath(url);
    if (hasValidCache(new File(localPath))) {
      SLog.i("CommonAdServiceHandler", "preload share img cache hint: " + localPath);
    }
    else
    {
      SLog.i("CommonAdServiceHandler", "preload share img: " + url);
      loadShareImage(url);
    }
  }
  
  /**
   * Returns true only for an existing file with at least one byte; a missing file returns false
   * untouched, and an empty file is deleted so the next attempt downloads it again.
   */
  public boolean hasValidCache(File file)
  {
    boolean hasExists = false;
    if (file.exists())
    {
      if (file.length() > 0L) {
        hasExists = true;
      }
      else
      {
        SLog.i("CommonAdServiceHandler", "wrong cachehint img size: ");
        file.delete();
      }
    }
    return hasExists;
  }
  
  /**
   * The flag is set before the load is queued, so a share that arrives during the download waits
   * for onReceived instead of reading a partial file.
   */
  protected void loadShareImage(String url)
  {
    this.imageLoading = true;
    ImageLoad imageload = new ImageLoad(url);
    imageload.setLoadListener(this);
    LoadService.getInstance().loadImage(imageload);
  }
  
  /**
   * The three share methods differ only in ShareType and isVideo (always false for the WeChat
   * ones); each starts with waiting true.
   */
  public void shareToWXFriend(Activity activity, String title, String desc, String shareurl, String imageurl, AdServiceListener listener)
  {
    this.pendingShare = new ShareParams(ShareType.wxFriend);
    this.pendingShare.activity = activity;
    this.pendingShare.title = title;
    this.pendingShare.desc = desc;
    this.pendingShare.shareUrl = shareurl;
    this.pendingShare.imageUrl = imageurl;
    this.pendingShare.isVideo = false;
    this.pendingShare.listener = listener;
    shareInternal(this.pendingShare, true);
  }
  
  public void shareToWXTimeLine(Activity activity, String title, String desc, String shareurl, String imageurl, AdServiceListener listener)
  {
    this.pendingShare = new ShareParams(ShareType.wxCircle);
    this.pendingShare.activity = activity;
    this.pendingShare.title = title;
    this.pendingShare.desc = desc;
    this.pendingShare.shareUrl = shareurl;
    this.pendingShare.imageUrl = imageurl;
    this.pendingShare.listener = listener;
    this.pendingShare.isVideo = false;
    shareInternal(this.pendingShare, true);
  }
  
  public void showSharePanel(Activity activity, String title, String desc, String shareurl, String imageurl, boolean isVideo, AdServiceListener listener)
  {
    this.pendingShare = new ShareParams(ShareType.sharePanel);
    this.pendingShare.activity = activity;
    this.pendingShare.title = title;
    this.pendingShare.desc = desc;
    this.pendingShare.shareUrl = shareurl;
    this.pendingShare.imageUrl = imageurl;
    this.pendingShare.isVideo = isVideo;
    this.pendingShare.listener = listener;
    shareInternal(this.pendingShare, true);
  }
  
  // When waiting is false and no cached image exists, the share goes out without an image.
  protected void shareInternal(ShareParams param, boolean waiting)
  {
    // With local images disabled, or a null or empty image URL, the share is dispatched at once
    // with the URL unchanged.
    if ((!AppAdConfig.getInstance().useLocalImageForShare()) || (param.imageUrl == null) || (param.imageUrl.length() <= 0))
    {
      dispatchShare(param);
      return;
    }
    String localurl = CacheUtils.getCachePath(param.imageUrl);
    File file = new File(localurl);
    // A cached file is trusted only when no download is running, because a file that exists
    // mid-download may still be partial. A zero-length file is deleted (hasValidCache) and fetched
    // again.
    if ((!this.imageLoading) && (hasValidCache(file)))
    {
      SLog.i("CommonAdServiceHandler", "show pannel with share img cache hint: " + param.imageUrl);
      // The remote URL is replaced by the cache path, so the receiver reads the image from disk;
      // this changes pendingShare itself.
      param.imageUrl = localurl;
      dispatchShare(param);
    }
    else if (waiting)
    {
      this.progressShowing = true;
      showProgressBar(param.activity, new ProgressCancelListener(this));
      // If a preload is already running, its onReceived will resume this share, so no second load
      // is started.
      if (!this.imageLoading)
      {
        SLog.i("CommonAdServiceHandler", "Load img without preload: " + param.imageUrl);
        loadShareImage(param.imageUrl);
      }
      else
      {
        SLog.i("CommonAdServiceHandler", "waiting for preload finish: " + param.imageUrl);
      }
    }
    else
    {
      // Reached only on the retry from onReceived (waiting false) when the file is still missing
      // or empty; the URL is cleared rather than waiting again, which keeps the retry from
      // looping.
      param.imageUrl = "";
      SLog.i("CommonAdServiceHandler", "Load img with empty image");
      dispatchShare(param);
    }
  }
  
  /**
   * A null param does nothing. WeChat shares go to the delegate on the calling thread, while the
   * panel is posted to the activity's UI thread.
   */
  protected void dispatchShare(ShareParams param)
  {
    if (param != null) {
      switch (param.type)
      {
      default: 
        return;
      case wxFriend: 
        this.delegate.shareToWXFriend(param.activity, param.title, param.desc, param.shareUrl, param.imageUrl, param.listener);
        return;
      case wxCircle: 
        this.delegate.shareToWXTimeLine(param.activity, param.title, param.desc, param.shareUrl, param.imageUrl, param.listener);
        return;
      case sharePanel: 
        param.activity.runOnUiThread(new SharePanelRunnable(this, param));
        return;
      }
    }
  }
  
  public void showProgressBar(Activity activity, AdServiceListener listener)
  {
    activity.runOnUiThread(new ShowProgressRunnable(this, activity, listener));
  }
  
  public void hideProgressBar(Activity activity)
  {
    activity.runOnUiThread(new HideProgressRunnable(this, activity));
  }
  
  public void pauseActivity(Activity activity)
  {
    this.delegate.pauseActivity(activity);
  }
  
  public void resumeActivity(Activity activity)
  {
    this.delegate.resumeActivity(activity);
  }
  
  /**
   * imageLoading is cleared first because shareInternal only trusts the cache when it is false;
   * otherwise the retry would take neither the cache path nor the empty-image path.
   */
  public void onReceived(Bitmap bitmap)
  {
    this.imageLoading = false;
    SLog.i("CommonAdServiceHandler", "Load img finished");
    if ((this.pendingShare != null) && (this.progressShowing))
    {
      this.progressShowing = false;
      hideProgressBar(this.pendingShare.activity);
      shareInternal(this.pendingShare, false);
    }
  }
  
  public ICommonLPTitleBar customTitleBar(Context context)
  {
    return this.delegate.customTitleBar(context);
  }
  
  public String fetchMid(Context context)
  {
    return this.delegate.fetchMid(context);
  }
  
  public void showLoginPanel(Activity activity, String title, String desc)
  {
    this.delegate.showLoginPanel(activity, title, desc);
  }
  
  public void showCustomDialog(Activity activity, String title, String msg, DialogInterface.OnClickListener okListener, String cancelMsg, DialogInterface.OnClickListener cancelListener, DialogInterface.OnCancelListener oncancelListener)
  {
    this.delegate.showCustomDialog(activity, title, msg, okListener, cancelMsg, cancelListener, oncancelListener);
  }
  
  public String getLoginStatus()
  {
    return this.delegate.getLoginStatus();
  }
  
  public void registerLoginStatusListener(AdServiceListener listener)
  {
    this.delegate.registerLoginStatusListener(listener);
  }
  
  public void unregisterLoginStatusListener(AdServiceListener listener)
  {
    this.delegate.unregisterLoginStatusListener(listener);
  }
  
  public String createUriFromVid(String vid)
  {
    return this.delegate.createUriFromVid(vid);
  }
  
  public boolean handleIntentUri(Context context, String uri)
  {
    return this.delegate.handleIntentUri(context, uri);
  }
  
  public void scanQRCode(Activity activity, AdServiceListener listener)
  {
    this.delegate.scanQRCode(activity, listener);
  }
  
  public boolean checkPermission(Context context, String uri)
  {
    return this.delegate.checkPermission(context, uri);
  }
  
  public void requestPermission(Activity activity, String uri, AdServiceListener listener)
  {
    this.delegate.requestPermission(activity, uri, listener);
  }
  
  public void gotoGooglePlay(Activity activity, String uri)
  {
    this.delegate.gotoGooglePlay(activity, uri);
  }
  
  public AdServiceHandler.LoadingService generateAdLoadingService()
  {
    return this.delegate.generateAdLoadingService();
  }
  
  public void onTadStatusUpdate(String status)
  {
    SLog.d("CommonAdServiceHandler", "onTadStatusUpdate:" + status);
    // When the feature check fails, the status is only logged and never reaches the delegate.
    if (AdStrategyManager.getInstance().evaluateFeature(AdStrategyManager.Feature.TInfo)) {
      this.delegate.onTadStatusUpdate(status);
    }
  }
  
  public void reportStart(long oid, int type)
  {
    // The -1 and "" values make reportStartDetailed leave out every optional key; for example,
    // reportStart(12, 1) sends {"oid":"12","action":"start","type":1}.
    reportStartDetailed(oid, type, -1, "", -1, -1, -1);
  }
  
  public void reportStartDetailed(long oid, int type, int subType, String vid, int duration, int current, int total)
  {
    JSONObject data = new JSONObject();
    // An exception from put is only logged; the status is still sent with whatever keys were added
    // before it.
    try
    {
      data.put("oid", String.valueOf(oid));
      data.put("action", "start");
      data.put("type", type);
      if (subType >= 0) {
        data.put("subType", subType);
      }
      if (!TextUtils.isEmpty(vid)) {
        data.put("vid", vid);
      }
      if (duration > -1) {
        data.put("duration", duration);
      }
      // current and total are added together or not at all; for example, current 3 with total -1
      // adds neither.
      if ((current >= 0) && (total >= 0))
      {
        data.put("current", current);
        data.put("total", total);
      }
    }
    catch (Exception e)
    {
      SLog.e("CommonAdServiceHandler", e.getMessage());
    }
    onTadStatusUpdate(data.toString());
  }
  
  /**
   * Unlike reportStartDetailed, subType is always included here, even when it is negative.
   */
  public void reportStartWithSubType(String oid, int type, int subType)
  {
    JSONObject data = new JSONObject();
    try
    {
      data.put("oid", String.valueOf(oid));
      data.put("action", "start");
      data.put("type", type);
      data.put("subType", subType);
    }
    catch (Exception e)
    {
      SLog.e("CommonAdServiceHandler", e.getMessage());
    }
    onTadStatusUpdate(data.toString());
  }
  
  public void reportEnd(long oid)
  {
    // Sends an end event with isSkip false and no errCode or errMsg keys.
    reportEndDetailed(oid, false, "", "");
  }
  
  public void reportSkip(long oid, AdView.SkipCause cause, String extra)
  {
    // A null cause is reported as OTHER_REASON. errCode is the enum ordinal as text (ordinal 2
    // becomes "2"), so reordering SkipCause changes the reported codes.
    AdView.SkipCause c = cause;
    if (cause == null) {
      c = AdView.SkipCause.OTHER_REASON;
    }
    reportEndDetailed(oid, true, String.valueOf(c.ordinal()), extra);
  }
  
  protected void reportEndDetailed(long oid, boolean isSkip, String errorCode, String errorMsg)
  {
    JSONObject data = new JSONObject();
    try
    {
      data.put("oid", String.valueOf(oid));
      data.put("action", "end");
      data.put("isSkip", isSkip);
      if (!TextUtils.isEmpty(errorCode)) {
        data.put("errCode", errorCode);
      }
      if (!TextUtils.isEmpty(errorMsg)) {
        data.put("errMsg", errorMsg);
      }
    }
    catch (Exception e)
    {
      SLog.e("CommonAdServiceHandler", e.getMessage());
    }
    onTadStatusUpdate(data.toString());
  }
  
  /**
   * Same JSON as reportEndDetailed, but the oid string is put as given instead of being converted
   * from a long.
   */
  public void reportEndByOid(String oid, boolean isSkip, String errorCode, String errorMsg)
  {
    JSONObject data = new JSONObject();
    try
    {
      data.put("oid", oid);
      data.put("action", "end");
      data.put("isSkip", isSkip);
      if (!TextUtils.isEmpty(errorCode)) {
        data.put("errCode", errorCode);
      }
      if (!TextUtils.isEmpty(errorMsg)) {
        data.put("errMsg", errorMsg);
      }
    }
    catch (Exception e)
    {
      SLog.e("CommonAdServiceHandler", e.getMessage());
    }
    onTadStatusUpdate(data.toString());
  }
  
  /**
   * Pause and resume events carry only oid and action.
   */
  public void reportPause(long oid)
  {
    JSONObject data = new JSONObject();
    try
    {
      data.put("oid", String.valueOf(oid));
      data.put("action", "pause");
    }
    catch (Exception e)
    {
      SLog.e("CommonAdServiceHandler", e.getMessage());
    }
    onTadStatusUpdate(data.toString());
  }
  
  public void reportResume(long oid)
  {
    JSONObject data = new JSONObject();
    try
    {
      data.put("oid", String.valueOf(oid));
      data.put("action", "resume");
    }
    catch (Exception e)
    {
      SLog.e("CommonAdServiceHandler", e.getMessage());
    }
    onTadStatusUpdate(data.toString());
  }
  
  /**
   * Mutable holder for one share request; shareInternal may overwrite imageUrl with the cache path
   * or with an empty string before dispatch.
   */
  class ShareParams
  {
    ShareType type;
    Activity activity;
    String title;
    String desc;
    String shareUrl;
    String imageUrl;
    boolean isVideo;
    AdServiceListener listener;
    
    ShareParams(ShareType t)
    {
      this.type = t;
    }
  }
  
  /**
   * Selects the branch taken in dispatchShare.
   */
  enum ShareType
  {
    wxFriend,  wxCircle,  sharePanel
  }
}
