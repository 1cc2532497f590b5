/*
 * Once the video starts, this logs how long loading took since startTime. Unless the splash has
 * already finished, it then shows the skip control and click cover, starts the countdown, and
 * schedules message 1, which ends the splash after timeLife ms.
 */
package com.tencent.tads.splash;

import com.tencent.tads.main.SLog;

/** The splash video started playing: its controls, countdown and end come now. */
class VideoLoadTimeListener
{
  final SplashAdView owner;
  private final long startTime;

  VideoLoadTimeListener(SplashAdView owner, long startTime)
  {
    this.owner = owner;
    this.startTime = startTime;
  }

  void onVideoStart()
  {
    SLog.d("SplashView", "video load cost: " + (System.currentTimeMillis() - this.startTime));
    if (this.owner.finished)
      return;
    this.owner.setupSkipButton();
    this.owner.layoutClickCover(0, 0);
    this.owner.startCountDown();
    if (this.owner.handler != null)
      this.owner.handler.sendEmptyMessageDelayed(1, this.owner.timeLife);
  }
}
