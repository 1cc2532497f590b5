package com.tencent.tads.splash;

import android.view.MotionEvent;
import android.view.View;

/** Darkens the bottom bar while it is pressed; the click itself goes on to its click listener. */
class ClickCoverTouchListener implements View.OnTouchListener
{
  /**
   * ARGB colours: idle is grey at about 40% alpha (0x66); pressed is black at about 60% (0x99).
   */
  static final int NORMAL = 0x66333333;
  static final int PRESSED = 0x99000000;
  final SplashAdView owner;
  private final View bar;

  ClickCoverTouchListener(SplashAdView owner, View bar)
  {
    this.owner = owner;
    this.bar = bar;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    int action = event.getActionMasked();
    // CANCEL restores the colour too, or a press dragged off the bar would stay dark.
    if (action == MotionEvent.ACTION_DOWN)
      this.bar.setBackgroundColor(PRESSED);
    else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
      this.bar.setBackgroundColor(NORMAL);
    // Returning false leaves the event unconsumed, so the view's click listener still gets the
    // click.
    return false;
  }
}
