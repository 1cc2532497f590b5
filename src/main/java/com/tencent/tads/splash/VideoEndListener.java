package com.tencent.tads.splash;

/** The splash video ended: played through, or failed. */
class VideoEndListener
{
  final SplashAdView owner;

  VideoEndListener(SplashAdView owner)
  {
    this.owner = owner;
  }

  void onVideoEnd(boolean completed)
  {
    // true after a full play, false on a player error.
    this.owner.onPlayEnd(completed);
  }
}
