package com.tencent.tads.splash;

import android.view.View;

/** A click on the splash's bottom bar opens the ad. */
class ClickCoverClickListener implements View.OnClickListener
{
  final SplashAdView owner;

  ClickCoverClickListener(SplashAdView owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(View v)
  {
    // Opens the ad through the owner's own loader, the order this view shows.
    this.owner.handleClick(this.owner.adLoader);
  }
}
