package com.tencent.tads.view;

/** Shows the host's share panel for a share, on the UI thread. */
class SharePanelRunnable implements Runnable
{
  /**
   * The handler is kept rather than its delegate, so the delegate is read when the runnable runs,
   * not when it is posted.
   */
  private final CommonAdServiceHandler handler;
  private final CommonAdServiceHandler.ShareParams params;

  SharePanelRunnable(CommonAdServiceHandler handler, CommonAdServiceHandler.ShareParams params)
  {
    this.handler = handler;
    this.params = params;
  }

  @Override
  public void run()
  {
    handler.delegate.showSharePanel(params.activity, params.title, params.desc, params.shareUrl, params.imageUrl,
        params.isVideo, params.listener);
  }
}
