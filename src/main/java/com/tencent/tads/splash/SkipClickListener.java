package com.tencent.tads.splash;

import android.view.View;

/** The skip control ends the splash as a skip. */
class SkipClickListener implements View.OnClickListener
{
  final SplashAdView owner;

  SkipClickListener(SplashAdView owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(View v)
  {
    // Shares the TV back key's path, so both kinds of skip end alike.
    this.owner.onH5SkipAd();
  }
}
