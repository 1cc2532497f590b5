package com.tencent.tads.view;

import com.tencent.tads.main.AdServiceListener;

/** Hears the user cancel the progress UI of a share that waits on its image: that share is dropped. */
class ProgressCancelListener extends AdServiceListener
{
  private final CommonAdServiceHandler handler;

  ProgressCancelListener(CommonAdServiceHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public boolean handleShareResponse(ShareAction status, ShareType type)
  {
    // Only a cancel clears the pending share; other statuses are just consumed.
    if (status == ShareAction.shareCanceled)
    {
      handler.progressShowing = false;
      handler.pendingShare = null;
    }
    // The response is always reported as handled.
    return true;
  }
}
