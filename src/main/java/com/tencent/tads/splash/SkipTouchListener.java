package com.tencent.tads.splash;

import android.widget.TextView;

/** Darkens the skip control while it is pressed; the click itself goes on to its click listener. */
class SkipTouchListener extends ClickCoverTouchListener
{
  SkipTouchListener(SplashAdView owner, TextView skip)
  {
    // The same press colours as the bottom bar, applied to the skip text.
    super(owner, skip);
  }
}
