package com.tencent.tads.view;

import android.app.Activity;

/** Hides the host's progress UI on the UI thread. */
class HideProgressRunnable implements Runnable
{
  private final CommonAdServiceHandler handler;
  private final Activity activity;

  HideProgressRunnable(CommonAdServiceHandler handler, Activity activity)
  {
    this.handler = handler;
    this.activity = activity;
  }

  @Override
  public void run()
  {
    // Must run on the UI thread; the activity is held strongly until the task runs.
    handler.delegate.hideProgressBar(activity);
  }
}
