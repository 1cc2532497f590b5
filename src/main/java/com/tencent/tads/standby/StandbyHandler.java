/*
 * Drives the standby image rotation for a `StandbyView`, reading and writing its package-private
 * fields directly. Each message 1 re-posts itself after the standby interval and asks the view's
 * loader for the next drawable. A new drawable is swapped in along with its order. The loop stops
 * when the loader returns null, which also reports the end to the listener.
 */
package com.tencent.tads.standby;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

class StandbyHandler extends Handler
{
  final StandbyView owner;

  StandbyHandler(StandbyView owner, Looper looper)
  {
    super(looper);
    this.owner = owner;
  }

  @Override
  public void handleMessage(Message message)
  {
    if (message == null)
      return;
    SLog.d("StandbyView", "handle splash message:" + message.what);
    switch (message.what)
    {
    case 1:
      // The next tick is posted before the checks below, so their `removeMessages` calls cancel
      // it. Once `owner.handler` is nulled on detach, no new tick is posted.
      if (this.owner.handler != null)
        this.owner.handler.sendEmptyMessageDelayed(1, AdConfig.getInstance().getStandbyInterval());
      Drawable drawable = this.owner.adLoader.moveToNextAndGetImgResource(true);
      boolean hasPVLimit = this.owner.adLoader.hasPVLimit();
      // When the same drawable comes back, rotation continues only if the loader has a PV limit or
      // has not reached its report limit.
      boolean keepRunning = (hasPVLimit) || (!this.owner.adLoader.isReachReportLimit());
      if (drawable != null)
      {
        if (drawable != this.owner.currentDrawable)
        {
          this.owner.currentDrawable = drawable;
          this.owner.order = this.owner.adLoader.getTadOrder();
          this.owner.updateTipVisibility();
          this.owner.imageSwitcher.setImageDrawable(drawable);
          SLog.d("StandbyView", "switch with image");
        }
        else if (keepRunning)
        {
          SLog.d("StandbyView", "switch without image");
        }
        else
        {
          this.owner.handler.removeMessages(1);
        }
      }
      else
      {
        this.owner.handler.removeMessages(1);
        this.owner.notifyAdPlayEnd();
      }
      break;
    }
  }
}
