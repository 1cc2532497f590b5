/*
 * Takes the splash image from the image cache on a worker thread, then sends exactly one of two
 * caller-built messages: success with the bitmap as its obj, or fail.
 */
package com.tencent.tads.splash;

import android.graphics.Bitmap;
import android.os.Message;

import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.main.SLog;

/** Reads the splash's cached image off the UI thread, with the TV resources, then hands it on. */
class SplashImageLoadTask implements Runnable
{
  final SplashAdView owner;
  private final String url;
  private final Message success;
  private final Message fail;

  SplashImageLoadTask(SplashAdView owner, String url, Message success, Message fail)
  {
    this.owner = owner;
    this.url = url;
    this.success = success;
    this.fail = fail;
  }

  @Override
  public void run()
  {
    Bitmap bitmap = null;
    try
    {
      bitmap = ImageResourceCache.getInstance().getBitmap(this.url);
    }
    catch (Throwable e)
    {
      SLog.e("SplashView", e);
    }
    // Runs before either message is sent, whether or not the image loaded, so the receiver can
    // count on the TV resources already being loaded.
    this.owner.loadTvResources();
    if (bitmap != null)
    {
      this.success.obj = bitmap;
      this.success.sendToTarget();
    }
    else
    {
      this.fail.sendToTarget();
    }
  }
}
