package com.tencent.tads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.ads.utility.TaskExecutor;
import com.tencent.tads.cache.SplashAdCache;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.data.StandbyAdLoader;
import com.tencent.tads.lview.SplashLview;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.standby.StandbyView;
import com.tencent.tads.utility.TadUtil;

/**
 * The host's splash and standby requests. A splash request asks the server which of the
 * precached orders to show today (a real-time splash request), waits for the answer at most the
 * config's splash wait, and hands the listener the SplashAdView of the order it hit, or null. A
 * standby request hands the StandbyView of the standby ads held, or null. Views are made and
 * handed over on the UI thread.
 */
public class SplashManager
{
  private static final String TAG = "SplashManager";
  private static final long POLL_MS = 20L;
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static void requestSplashAd(final IAdUtil.ITadRequestListener listener, final Context context)
  {
    // On the main thread the work goes to the executor, because the wait below sleeps and would
    // block the UI.
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      TaskExecutor.getInstance().execute(new SplashRequestTask(listener, context));
      return;
    }
    final SplashAdLoader loader = new SplashAdLoader();
    loader.channel = TadUtil.getCurrentDate();
    SplashLview lview = new SplashLview(loader.loadId, 3);
    lview.setCachedSplash(SplashAdCache.load());
    lview.setSplashLoader(loader);
    lview.sendRequest();
    // Polls every 20 ms until the answer is in or the wait runs out; a 1000 ms wait means at most
    // about 50 polls.
    long deadline = System.currentTimeMillis() + AdConfig.getInstance().getSplashWait();
    try
    {
      while (!loader.isLviewFinished && System.currentTimeMillis() < deadline)
        Thread.sleep(POLL_MS);
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag; the request goes on with whatever answer has arrived.
      Thread.currentThread().interrupt();
    }
    // Marks the wait as over, whether or not the answer came.
    loader.isWaiting = false;
    SLog.d(TAG, "splash hit: " + loader);
    if (!loader.isValidSpalsh())
    {
      // With no valid order, the empty result is reported and the listener gets null on the main
      // thread.
      ReportSender.reportEmpty(loader.emptyItem, true);
      mainHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onTadReceived(null);
        }
      });
      return;
    }
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // Making the view, the shown callback and the next play round all run on the UI thread, in
        // this order.
        listener.onTadReceived(new SplashAdView(context, loader, listener));
        loader.onPageShown();
        TadEventManager.nextPlayRound();
      }
    });
  }

  public static void requestStandbyAd(final IAdUtil.ITadRequestListener listener, final Context context)
  {
    // The standby loader is read on the calling thread; only the view is made on the main thread.
    final StandbyAdLoader loader = TadEventManager.getStandbyLoader();
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // No loader or no image gives null, never an empty view.
        listener.onTadReceived(loader == null || !loader.hasImage() ? null
            : new StandbyView(context, loader, listener));
      }
    });
  }
}
