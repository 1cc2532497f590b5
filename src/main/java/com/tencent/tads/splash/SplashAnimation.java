package com.tencent.tads.splash;

/**
 * The host's animations (its anim resource ids) for the landing page that a splash opens: the
 * page slides in from the right and back out to the right; 0 keeps the system's.
 */
public class SplashAnimation
{
  static int slideInLeft;
  static int slideOutRight;
  static int slideInRight;
  static int slideOutLeft;

  /**
   * The ids are static and shared by every splash; each call replaces all four.
   */
  public static void setSplashLPAnimIDs(int slideInLeft, int slideOutRight, int slideInRight, int slideOutLeft)
  {
    SplashAnimation.slideInLeft = slideInLeft;
    SplashAnimation.slideOutRight = slideOutRight;
    SplashAnimation.slideInRight = slideInRight;
    SplashAnimation.slideOutLeft = slideOutLeft;
  }
}
