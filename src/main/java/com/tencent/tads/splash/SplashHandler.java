package com.tencent.tads.splash;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.tencent.tads.service.AdConfig;

/**
 * Runs a splash on the UI thread: 1 ends it, 2 shows its loaded image, 3 frees it, 4 ticks the
 * TV countdown, 5 ends it when its image failed to load, 6 retries a click that waits for the
 * host's home screen.
 */
class SplashHandler extends Handler
{
  final SplashAdView owner;
  private long clickWaited;

  SplashHandler(SplashAdView owner, Looper looper)
  {
    super(looper);
    this.owner = owner;
  }

  @Override
  public void handleMessage(Message msg)
  {
    // Messages still queued once the owner's handler is null are dropped.
    if ((msg == null) || (this.owner.handler == null))
      return;
    switch (msg.what)
    {
    case 1:
      this.owner.onPlayEnd(true);
      break;
    case 2:
      // An image that arrives after the splash ended is recycled here, since nothing will show it.
      if (this.owner.finished)
        ((Bitmap)msg.obj).recycle();
      else
        this.owner.showSplashImage((Bitmap)msg.obj);
      break;
    case 3:
      this.owner.recycle();
      break;
    case 4:
      tick();
      break;
    case 5:
      this.owner.onPlayEnd(false);
      break;
    case 6:
      // clickWaited sums retry intervals, not wall time: a 100 ms interval and a 1000 ms timeout
      // give up after 10 tries.
      this.clickWaited += AdConfig.getInstance().getClickRetryInterval();
      // Opens the page when no listener can be asked, when the host is ready, or when the wait is
      // used up.
      if ((this.owner.requestListener == null) || (this.owner.requestListener.isHomeReady())
          || (this.clickWaited >= AdConfig.getInstance().getPreparedTimeout()))
        this.owner.openLandingPage(this.owner.adLoader.getUrl());
      else
        sendEmptyMessageDelayed(6, AdConfig.getInstance().getClickRetryInterval());
      break;
    default:
      break;
    }
  }

  /** The TV countdown's next second: the ring or the text, again while time is left. */
  private void tick()
  {
    View countdown = this.owner.viewHolder.getCountdownView();
    if (countdown == null)
      return;
    long elapsed = System.currentTimeMillis() - this.owner.countdownStartTime;
    // Whole seconds left, rounded down and never below 0: a 5 s countdown with 2300 ms elapsed
    // shows 3.
    int left = (int)Math.max(0L, this.owner.countdownSeconds - elapsed / 1000L);
    // Ring progress is the percent of timeLife left: a 5000 ms life with 2000 ms elapsed gives 60.
    if (countdown instanceof CircularProgressBar)
    {
      ((CircularProgressBar)countdown).setCountdownSeconds(left);
      ((CircularProgressBar)countdown).setProgress((this.owner.timeLife - elapsed) * 100.0F / this.owner.timeLife);
    }
    else if (countdown instanceof TextView)
    {
      ((TextView)countdown).setText(this.owner.buildCountdownText(left));
      countdown.setVisibility(View.VISIBLE);
    }
    // The ring ticks every 100 ms so its progress moves smoothly; the text ticks once a second.
    // Ticking stops at zero.
    if (left > 0)
      sendEmptyMessageDelayed(4, countdown instanceof CircularProgressBar ? 100L : 1000L);
  }
}
