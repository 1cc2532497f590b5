package com.tencent.tads.splash;

import android.os.Handler;

/** Loads the TV resources (logo, OK-key hint) of a video or H5 splash, then shows them on the UI thread. */
class ResourceLoadTask implements Runnable
{
  final SplashAdView owner;

  ResourceLoadTask(SplashAdView owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    // Runs on a worker thread; showing the cover waits for the UI thread through the handler.
    this.owner.loadTvResources();
    Handler handler = this.owner.handler;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The splash may have ended while the resources loaded; then no cover is shown.
          if (!ResourceLoadTask.this.owner.finished)
            ResourceLoadTask.this.owner.showClickableCoverForTV();
        }
      });
    }
  }
}
