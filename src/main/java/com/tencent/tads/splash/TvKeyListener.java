package com.tencent.tads.splash;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

/** A TV splash's keys: OK (centre, enter, play) opens the ad when it can be opened, back skips it. */
class TvKeyListener implements View.OnKeyListener
{
  final SplashAdView owner;

  TvKeyListener(SplashAdView owner)
  {
    this.owner = owner;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    // Only key down acts; the up of the same key is passed on.
    if (event.getAction() != KeyEvent.ACTION_DOWN)
      return false;
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_ENTER:
    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      // With no open scheme there is nothing to open, so the key is left to the system.
      if (TextUtils.isEmpty(this.owner.adLoader.getOpenSchemeData()))
        return false;
      this.owner.handleClick(this.owner.adLoader);
      return true;
    // Back is consumed, so the host doesn't also handle it; the splash ends as a skip.
    case KeyEvent.KEYCODE_BACK:
      this.owner.onH5SkipAd();
      return true;
    default:
      return false;
    }
  }
}
