/*
 * Wraps a `SplashManager.requestSplashAd` call with the listener and context fixed at
 * construction, so whatever executes this `Runnable` decides which thread the request runs on.
 */
package com.tencent.tads.splash;

import android.content.Context;

import com.tencent.tads.main.IAdUtil;

class SplashRequestTask
  implements Runnable
{
  private final IAdUtil.ITadRequestListener listener;
  private final Context context;

  SplashRequestTask(IAdUtil.ITadRequestListener listener, Context context)
  {
    this.listener = listener;
    this.context = context;
  }

  @Override
  public void run()
  {
    SplashManager.requestSplashAd(this.listener, this.context);
  }
}
