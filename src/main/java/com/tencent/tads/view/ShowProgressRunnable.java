/*
 * Holds an activity and listener until run(), which passes them to the handler's delegate to show
 * its progress bar; the delegate field is read when run() executes, not at construction.
 */
package com.tencent.tads.view;

import android.app.Activity;

import com.tencent.tads.main.AdServiceListener;

/** Shows the host's progress UI on the UI thread. */
class ShowProgressRunnable implements Runnable
{
  private final CommonAdServiceHandler handler;
  private final Activity activity;
  private final AdServiceListener listener;

  ShowProgressRunnable(CommonAdServiceHandler handler, Activity activity, AdServiceListener listener)
  {
    this.handler = handler;
    this.activity = activity;
    this.listener = listener;
  }

  @Override
  public void run()
  {
    handler.delegate.showProgressBar(activity, listener);
  }
}
