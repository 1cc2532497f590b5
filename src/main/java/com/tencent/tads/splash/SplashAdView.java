/*
 * Shows a full-screen splash ad in one of three forms, chosen by the loader's type: a video for
 * type 1, an unzipped HTML page in a rich-media view for type 2, or a cropped full-screen image
 * otherwise, with the type then reset to 0. The constructor builds the layout from SplashLayout,
 * starts loading in the background, and drives timing through a main-looper handler using numeric
 * message codes. Message 1 is posted timeLife ms after display starts, and requestDismiss sends it
 * at once. Clicks, TV keys, skip taps and H5 callbacks all lead into handleClick, onJump or
 * onPlayEnd, which share the finished flag so the closing work is not repeated, and each notifies
 * the request listener. recycle releases the H5 view, its unzip folder, the bitmaps and the
 * handler, after which every handler-guarded post is skipped.
 */
package com.tencent.tads.splash;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.mraid.MraidAdView;
import com.tencent.ads.plugin.RichMediaAdView;
import com.tencent.ads.plugin.RichMediaPluginFactory;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.ads.utility.AdBitmapLoader;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.TipView;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadView;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.io.File;

public class SplashAdView
  extends FrameLayout
  implements RichMediaAdView, ITadView
{
  /**
   * Registered by showH5Ad only while an H5 ad is shown, and cleared again in unregisterReceivers.
   */
  private BroadcastReceiver connectionReceiver;
  private Context context;
  int coverTopMargin;
  /**
   * Set by onPlayEnd and onJump so that closing work runs once; openInBrowser clears it again when
   * no activity can open the URL.
   */
  boolean finished;
  /**
   * Bound to the main looper, so background tasks can post results here and the views are touched
   * on the UI thread; recycle sets it to null.
   */
  Handler handler = new SplashHandler(this, Looper.getMainLooper());
  /**
   * Makes handleClick act on the first click only; onPlayEnd also checks it to skip its end report
   * after a click.
   */
  private boolean jumped = false;
  private AnimationDrawable clickCoverAnimation;
  private View clickCoverLayout;
  private FrameLayout containerLayout;
  /**
   * Whole seconds taken from timeLife by startCountDown, for example 5 when timeLife is 5500.
   */
  int countdownSeconds;
  /**
   * Wall-clock time at which startCountDown began, so progress can be measured from it.
   */
  long countdownStartTime;
  private View fallbackView;
  private boolean isTvApp = false;
  MediaPlayer mediaPlayer;
  /**
   * Maximum level of the music stream; a value of 0 or less keeps the volume receiver from being
   * registered or acting.
   */
  private float maxVolume;
  private MraidAdView mraidAdView;
  private ImageView splashImageView;
  private Bitmap splashBitmap;
  private ImageView tvLogoView;
  private Bitmap logoBitmap;
  private TextView titleView;
  private TextView descView;
  private String title;
  private String desc;
  private VolumeReceiver volumeReceiver;
  View skipView;
  SplashAdLoader adLoader;
  IAdUtil.ITadRequestListener requestListener;
  SplashLayout viewHolder;
  //媒体资源是否加载完毕
  boolean resourceLoaded = false;
  //最大等待时间
  int maxWaitTime = 0;
  //切换生命周期
  int timeLife = SplashAdLoader.SPLASH_TIME_SKIP;
  //是否可上报
  boolean reportable = true;

  private AdServiceHandler serviceHandler = AppAdConfig.getInstance().getAdServiceHandler();
  /**
   * Guards onRichMediaPageLoaded so the skip button and click cover are laid out only once per
   * view.
   */
  boolean richMediaLoaded = false;

  /**
   * Chooses the presentation. A missing loader or order ends at once through onPlayEnd(false). A
   * failed video build removes its views and falls through to the H5 or image path. A failed H5
   * build falls through to the image path. The image is fetched by SplashImageLoadTask, which is
   * handed message 2 for success and message 5 for failure.
   */
  public SplashAdView(Context context, SplashAdLoader adLoader, IAdUtil.ITadRequestListener requestListener)
  {
    super(context);
    this.context = context;
    this.requestListener = requestListener;
    this.adLoader = adLoader;

    // Falls back to SPLASH_TIME_SKIP when there is no loader.
    if (adLoader != null)
      this.timeLife = adLoader.getTimelife();

    SLog.d("SplashView", "create splashview:" + "mAdType[" + (this.adLoader == null ? "null" : this.adLoader.getType()) + "]" + "oid[" + (this.adLoader == null ? "null" : adLoader.getId()) + "]" + "timeLife[" + this.timeLife +"]");
    if (this.adLoader == null || this.adLoader.getOrder() == null) {
      onPlayEnd(false);
      return;
    }

    this.isTvApp = (AdSetting.getApp() == AdSetting.APP.TV);
    this.viewHolder = new SplashLayout(this.context);
    //开屏视频
    if (this.adLoader.getType() == 1) {
        try {
            showVideoAd();
            //加载相关资源
            scheduleResourceLoad();
            return;
        } catch (Throwable e) {
            removeAllViews();
        }
    }

    // Only the image and H5 paths read the safe delta; on the video path maxWaitTime stays 0.
    this.maxWaitTime = AdConfig.getInstance().getSafeDelta();
    this.containerLayout = this.viewHolder.createBackgroundView();
    this.splashImageView = this.viewHolder.getBgImage();
    this.fallbackView = this.viewHolder.getBgLayoutView();
    // The image path needs the container plus either the background image or the fallback layout;
    // otherwise nothing is shown and no end is signalled.
    if ((this.containerLayout == null) || ((this.splashImageView == null) && (this.fallbackView == null)))
    {
      SLog.v("SplashView", "got null");
      return;
    }
    addContainerView();
    if ((this.adLoader.getType() == 2) && (showH5Ad(new File(this.adLoader.getH5Path()))))
    {
      scheduleResourceLoad();
      return;
    }
    // Reached when the type is not 2 or the H5 setup failed, so the later layout code treats the
    // ad as an image.
    this.adLoader.setType(0);
    String splashUrl = this.adLoader.getOrder().resourceUrl0;
    // Message.obtain binds both messages to this handler, so the task can send them back to the
    // main thread.
    Message loadSuccessMsg = Message.obtain(this.handler, 2);
    Message loadFailMsg = Message.obtain(this.handler, 5);

    //另起线程加载开屏图片
    TaskExecutor.getInstance().execute(new SplashImageLoadTask(this, splashUrl, loadSuccessMsg, loadFailMsg));
  }

  /**
   * Loads the extra resources (for example the TV logo and click animation) off the UI thread.
   */
  private void scheduleResourceLoad()
  {
    TaskExecutor.getInstance().execute(new ResourceLoadTask(this));
  }

  /**
   * Does work only on TV. It fetches the splash logo from the listener and scales it by screen
   * width over 1080, so 1920 gives about 1.78. If there is scheme data, it builds a looping
   * animation of up to four 200 ms frames and skips any frame that fails to load. resourceLoaded
   * becomes true even when loading threw, so showClickableCoverForTV can go on without those
   * parts.
   */
  final void loadTvResources()
  {
    if (this.isTvApp)
    {
      try
      {
        this.logoBitmap = this.requestListener != null ? this.requestListener.retrieveSplashLogo() : null;
        if ((this.logoBitmap != null) && (Utils.sWidth != 1080))
        {
          float scale = 1.0F * Utils.sWidth / 1080.0F;
          this.logoBitmap = Utils.scaleBitmap(this.logoBitmap, scale);
        }
        if (!TextUtils.isEmpty(this.adLoader.getOpenSchemeData()))
        {
          AnimationDrawable animation = new AnimationDrawable();
          animation.setOneShot(false);
          float scale = 1.0F * Utils.sWidth / 1080.0F;
          Drawable frame = AdBitmapLoader.loadDrawable("images/ad_tv_splash_click_cover1.png", scale);
          if (frame != null)
            animation.addFrame(frame, 200);
          frame = AdBitmapLoader.loadDrawable("images/ad_tv_splash_click_cover2.png", scale);
          if (frame != null)
            animation.addFrame(frame, 200);
          frame = AdBitmapLoader.loadDrawable("images/ad_tv_splash_click_cover3.png", scale);
          if (frame != null)
            animation.addFrame(frame, 200);
          frame = AdBitmapLoader.loadDrawable("images/ad_tv_splash_click_cover4.png", scale);
          if (frame != null)
            animation.addFrame(frame, 200);
          this.clickCoverAnimation = animation;
        }
      }
      catch (Throwable e)
      {
        SLog.e("SplashView", e);
      }
      this.resourceLoaded = true;

      SLog.d("SplashView", "resource loaded");
    }
  }

  /**
   * Builds the video layout, fits the video view to the screen and attaches listeners for load
   * time, end and volume. The loader's volume is a percentage turned into a fraction, so 60
   * becomes 0.6. If the container or video view is missing, it returns with nothing shown.
   */
  private void showVideoAd()
  {
    String path = this.adLoader.getVideoPath();
    final long startTime = System.currentTimeMillis();
    boolean useVideoView = AdStrategyManager.getInstance().evaluateFeature(AdStrategyManager.Feature.TVideoView);
    SLog.d("SplashView", "showSplashVideoAd: useVideoView[" + useVideoView + "]path[" + path);
    this.containerLayout = this.viewHolder.createAdLayout(useVideoView);

    final SplashVideoView videoView = this.viewHolder.getSplashVideoView();
    if ((this.containerLayout == null) || (videoView == null))
    {
      SLog.v("SplashView", "got null");
      return;
    }
    addContainerView();
    videoView.setVideoPath(path);

    //适配视频
    adjustVideoLayout(videoView);

    // The music stream's maximum is kept so VolumeReceiver can turn a stream step into a 0..1
    // player volume.
    this.maxVolume = ((AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    final float volume = this.adLoader.getVolume() / 100.0F;

    videoView.setLoadTimeListener(new VideoLoadTimeListener(this, startTime));
    videoView.setEndListener(new VideoEndListener(this));
    videoView.setVolumeListener(new VideoVolumeListener(this, volume));
  }

  /**
   * Registers only when the stream maximum is known and a MediaPlayer has been set; a failed
   * registration is ignored, which leaves volumeReceiver possibly set but unregistered.
   */
  final void registerVolumeReceiver()
  {
    if (!(this.maxVolume <= 0.0F) && (this.mediaPlayer != null))
    {
      try
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        this.volumeReceiver = new VolumeReceiver();
        this.context.registerReceiver(volumeReceiver, filter);
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  /**
   * Each unregister is wrapped because unregistering a receiver that is not registered throws.
   * Only connectionReceiver is nulled, so showH5Ad can register a fresh one.
   */
  private void unregisterReceivers()
  {
    if (this.volumeReceiver != null)
    {
      try
      {
        this.context.unregisterReceiver(this.volumeReceiver);
      }
      catch (Throwable ignored)
      {
      }
    }
    if (this.connectionReceiver != null)
    {
      try
      {
        this.context.unregisterReceiver(this.connectionReceiver);
        this.connectionReceiver = null;
        SLog.v("unregister ConnectionChangeReceiver");
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  /**
   * Unzips the H5 package next to the zip, into a folder named after it without the extension:
   * /d/ad.zip becomes /d/ad/. Any old folder is deleted first. It then registers the network
   * receiver, creates the MRAID view and loads index.html from that folder. Each failure reports
   * its own event code (962 for unzip, 963 for a missing index, 964 for the view) and returns
   * false, so the constructor falls back to the image.
   */
  private boolean showH5Ad(File file)
  {
    SLog.d("SplashView", "showSplashH5View: file[" + (file == null ? "null" : file.getAbsolutePath() + "]"));

    String path = file.getAbsolutePath();
    int pos = path.lastIndexOf(".");
    if (pos > 0)
      path = path.substring(0, pos) + File.separator;
    else
      path = path + File.separator;
    try
    {
      File f = new File(path);
      Utils.deleteFile(f);
      Utils.unZipFile(file.getAbsolutePath(), f);
    }
    catch (Exception e)
    {
      ReportSender.reportOrderEvent(adLoader.getOrder(), 962);
      return false;
    }
    if (this.connectionReceiver == null)
    {
      this.connectionReceiver = new ConnectionChangeReceiver();
      try
      {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.connectionReceiver, filter);
        SLog.v("SplashView", "registerConnectionChangeReceive:");
      }
      catch (Throwable ignored)
      {
      }
    }

    FrameLayout contentView = this.viewHolder.getBgContainer();
    if (contentView == null)
    {
      SLog.v("SplashView", "got null");
      return false;
    }
    try
    {
      this.mraidAdView = (MraidAdView)RichMediaPluginFactory.createAdView(this.context, this, null, this.serviceHandler, true, true);
    }
    catch (Throwable e)
    {
      ReportSender.reportOrderEvent(this.adLoader.getOrder(), 964);
      TadUtil.unignoreableException("showSplashH5 Failed", e);
      return false;
    }

    if(new File(path + File.separator + "index.html").exists())
    {
      if (this.mraidAdView != null)
      {
        String url = "file://" + path + File.separator + "index.html";
        this.mraidAdView.loadRichAdUrl(url);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index 1 places the page above the first child of the background container.
        contentView.addView(this.mraidAdView, 1, layoutParams);

        if (this.handler != null)
        {
            // Clears any earlier message 1 before restarting the countdown, so only one timed
            // message 1 is pending.
            this.handler.removeMessages(1);
            this.startCountDown();
            //倒计时
            this.handler.sendEmptyMessageDelayed(1, this.timeLife);
        }

        return true;

      }
      ReportSender.reportOrderEvent(this.adLoader.getOrder(), 964);
      return false;

    }
    ReportSender.reportOrderEvent(this.adLoader.getOrder(), 963);
    return false;
  }

  /**
   * Runs on the main thread after the image task succeeds. It crops the bitmap to the screen,
   * shows it, sets up the skip button and click cover with the original size, starts the countdown
   * and posts message 1 after timeLife. cropBitmap may recycle the passed bitmap, so its size is
   * read first.
   */
  final void showSplashImage(Bitmap bitmap)
  {
    int fromw = bitmap.getWidth();
    int fromh = bitmap.getHeight();
    this.splashBitmap = cropBitmap(bitmap);
    if (this.splashBitmap != null)
      SLog.d("SplashView", "resize splash image:" + "fromw[" + fromw + "]" + "fromh[" + fromh + "]" + "tow[" + this.splashBitmap.getWidth() + "]" + "toh[" + this.splashBitmap.getHeight() + "]");
    this.splashImageView.setImageBitmap(this.splashBitmap);

    setupSkipButton();

    layoutClickCover(fromh, fromw);

    startCountDown();

    if (this.handler != null)
        this.handler.sendEmptyMessageDelayed(1, this.timeLife);
  }

  /**
   * Works out whole seconds from timeLife, updates a CircularProgressBar countdown view if
   * present, and sends message 4 at once.
   */
  final void startCountDown()
  {
    SLog.d("SplashView", "start update count down");

    this.countdownSeconds = (this.timeLife / 1000);

    if((this.viewHolder.getCountdownView() != null) && (this.viewHolder.getCountdownView() instanceof CircularProgressBar))
    {
      ((CircularProgressBar)this.viewHolder.getCountdownView()).setTotalTime(timeLife);
      ((CircularProgressBar)this.viewHolder.getCountdownView()).setCountdownSeconds(countdownSeconds);
      this.viewHolder.getCountdownView().setVisibility(View.VISIBLE);
    }

    this.countdownStartTime = System.currentTimeMillis();

    if (this.handler != null)
        this.handler.sendEmptyMessage(4);
  }

  /**
   * Pads the seconds to two digits and styles fixed offsets in the format string. The first span
   * covers the four leading characters and the colon (0 to 5), the second enlarges the digits, and
   * the third colours the single trailing character. For sec 5, the text holds "05", so digits is
   * 2 and the spans are 6 to 8 and 9 to 10. Three or more digits shift the later spans to match.
   */
  final SpannableString buildCountdownText(int sec)
  {
    String secstr = String.format("%02d", sec);

    int digits = secstr.length();
    SpannableString spannablestring = new SpannableString(String.format("\u5E7F\u544A\u5269\u4F59: %s \u79D2", secstr));
    spannablestring.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannablestring.setSpan(new RelativeSizeSpan(1.1F), 6, digits + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannablestring.setSpan(new ForegroundColorSpan(Color.WHITE), digits + 7, digits + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannablestring;
  }

  /**
   * On TV this only shows the key-driven cover. Elsewhere it needs both a landing URL and a title,
   * and sizes the bottom bar from computeResizeRatio. For a 1080x1920 image on a 720x1280 screen,
   * the ratio is about 0.667, and since 1920 falls in the second band, height and bottom margin
   * are 300 × 0.667 = 200. Images taller than 1920 get a fixed height of 200 and a margin of 200.
   * H5 ads pass 0,0 and use the screen height band instead.
   */
  final void layoutClickCover(int height, int width)
  {
    if (this.isTvApp) {
      showClickableCoverForTV();
    }
    else
    {
        this.title = this.adLoader.getTitle();
        if (TextUtils.isEmpty(this.adLoader.getUrl()) || TextUtils.isEmpty(this.title))
        {
          return;
        }
          LinearLayout bottomBar = this.viewHolder.getBottomBar();
          this.titleView = this.viewHolder.getTitleView();
          this.descView = this.viewHolder.getSubtitleView();
          if ((bottomBar == null) || (this.titleView == null) || (this.descView == null))
          {
            SLog.v("SplashView", "got null");
            return;
          }
          this.clickCoverLayout = bottomBar;
          FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bottomBar.getLayoutParams();
          float ratio = computeResizeRatio(width, height);
          if (this.adLoader.getType() == 0)
          {
            int coverHeight;
            int bottomMargin = 200;
            if (height <= 1280)
            {
              //适配高度
              coverHeight = (int)(ratio * 200.0F);
              bottomMargin = (int)(ratio * 200.0F);
            }
            else if ((height > 1280 ) && (height <= 1920))
            {
              coverHeight = (int)(ratio * 300.0F);
              bottomMargin = (int)(ratio * 300.0F);
            } else {
              coverHeight = 200;
            }
            layoutParams.height = coverHeight;
            layoutParams.bottomMargin = bottomMargin;
          }

          else if (this.adLoader.getType() == 2)
          {
            if (TadUtil.sHeight <= 1280)
            {
              layoutParams.height = ((int)(ratio * 200.0F));
              layoutParams.bottomMargin = (int)(ratio * 200.0F);
            }
            else
            {
              layoutParams.height = ((int)(ratio * 300.0F));
              layoutParams.bottomMargin = (int)(ratio * 300.0F);
            }
          }
          else if (this.adLoader.getType() == 1)
          {
            layoutParams.height = ((int)(ratio * 300.0F));
            layoutParams.bottomMargin = (int)(ratio * 300.0F);
          }
          SLog.d("SplashView", "resize clickcover:" + "mAdType[" + this.adLoader.getType() + "]" + "resizeRatio[" + ratio + "]" + "height[" + layoutParams.height + "]" + "bottomMargin[" + layoutParams.bottomMargin + "]");

          bottomBar.setLayoutParams(layoutParams);

          bottomBar.requestLayout();

          bottomBar.setVisibility(View.VISIBLE);

          this.titleView.setText(this.title);

          this.desc = this.adLoader.getDesc();
          // An empty description hides its view, so the title takes the bar alone.
          if (this.desc.length() > 0)
              this.descView.setText(this.desc);
          else
              this.descView.setVisibility(View.GONE);

          // The touch listener gets the bar itself, and the click listener leads to handleClick.
          bottomBar.setOnTouchListener(new ClickCoverTouchListener(this, bottomBar));

          bottomBar.setOnClickListener(new ClickCoverClickListener(this));
        }
  }

  /**
   * Acts once per view, guarded by jumped. Scheme types 1 and 2 hand the scheme data to the
   * service handler after onJump, then post message 1 one second later. Other types open the
   * landing page at once when the host is ready or no prepared timeout is set. Otherwise message 6
   * is posted after the click retry interval. The click report uses the field loader, and the
   * branches use the parameter.
   */
  final void handleClick(SplashAdLoader adLoader)
  {
    boolean homeReady = true;
    if(!this.jumped)
    {
        this.jumped = true;
        ReportSender.reportClick(this.adLoader.getOrder());
        if((adLoader.getOpenSchemeType() == 1) || (adLoader.getOpenSchemeType() == 2))
        {
            try
            {
                onJump();
                SLog.e("SplashView", "getOpenSchemeType: " + adLoader.getOpenSchemeType() );
                this.serviceHandler.handleIntentUri(getContext(), adLoader.getOpenSchemeData());
            }
            catch(Throwable throwable)
            {
                SLog.e("Splash Click ERROR: " + throwable);
            }
            if(this.handler != null)
              this.handler.sendEmptyMessageDelayed(1, 1000L);
        }
        else
        {
          if ((this.requestListener != null) && (!this.requestListener.isHomeReady()))
            homeReady = false;
          SLog.i("SplashView", "jumpToAdLandingPage: " + homeReady + ":" + adLoader.getUrl());
          if(homeReady)
          {
            openLandingPage(adLoader.getUrl());
            return;
          }
          if(AdConfig.getInstance().getPreparedTimeout() > 0)
          {
            this.handler.sendEmptyMessageDelayed(6, AdConfig.getInstance().getClickRetryInterval());
            return;
          }
          openLandingPage(adLoader.getUrl());
        }
    }
  }

  /**
   * Fits the video to a 1080x1920 design, or 1920x1080 on TV with the screen dimensions swapped,
   * keeping the aspect and letting the extra part run off screen. A 720x1280 screen matches
   * exactly and gets full size. A 1080x2340 screen is taller, so height becomes 2340, width 1316,
   * and the left margin −118 centres it. A 1080x1800 screen is wider, so the height becomes 1920,
   * the top margin −120, and coverTopMargin −120 in design units. Only views whose parent is a
   * LinearLayout are changed.
   */
  private void adjustVideoLayout(SplashVideoView view)
  {
    int designHeight = 1920;
    if ((view != null) && (view.getParent() instanceof LinearLayout))
    {
      int screenHeight = TadUtil.sHeight;
      int screenWidth = TadUtil.sWidth;
      int designWidth;
      if (this.isTvApp)
      {
        screenWidth = TadUtil.sHeight;
        screenHeight = TadUtil.sWidth;
        designWidth = 1920;
        designHeight = 1080;
      }
      else
      {
        designWidth = 1080;
      }
      // Cross-multiplying compares aspect ratios without rounding from float division.
      if (screenHeight * designWidth == screenWidth * designHeight) {
        view.setVideoSize(screenWidth, screenHeight);
        return;
      }
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
      if (screenHeight / (designHeight * 1.0F) < screenWidth / (designWidth * 1.0F))
      {
        params.width = screenWidth;
        params.height = (screenWidth * designHeight / designWidth);
        params.topMargin = (screenHeight - params.height);
        this.coverTopMargin = (designHeight * params.topMargin / params.height);
      }
      else
      {
        params.height = screenHeight;
        params.width = (designWidth * screenHeight / designHeight);
        params.leftMargin = ((screenWidth - params.width) / 2);
      }
      view.setVideoSize(params.width, params.height);
      view.invalidate();
    }
  }

  /**
   * On TV the skip view is an image with the source tip. Elsewhere a text skip button is wired
   * only when timeLife is at least SPLASH_TIME_SKIP. Its label comes from the loader's icon text,
   * and it stays hidden when that text is empty.
   */
  final void setupSkipButton()
  {
    if (this.isTvApp) {
      showSkipAndTime();
      return;
    }
    if (this.timeLife >= SplashAdLoader.SPLASH_TIME_SKIP)
    {
      this.skipView = this.viewHolder.getSkipView();
      TextView tv = (TextView)this.skipView;
      if (tv == null)
      {
        SLog.v("SplashView", "got null");
        return;
      }
      if ((this.adLoader != null) && (!TextUtils.isEmpty(this.adLoader.getIcon())))
      {
        tv.setText(this.adLoader.getIcon());
        tv.setVisibility(View.VISIBLE);
      }
      tv.setOnTouchListener(new SkipTouchListener(this, tv));
      tv.setOnClickListener(new SkipClickListener(this));
    }
  }

  /**
   * Shows the skip image and, when the order names a source, shows that name in the tip view; a
   * skip view that is not an ImageView leaves both hidden.
   */
  private void showSkipAndTime()
  {
    SLog.d("SplashView", "showSkipAndGetTime: ");
    this.skipView = this.viewHolder.getSkipView();
    if ((this.skipView == null) || (!(this.skipView instanceof ImageView)))
    {
      return;
    }
    this.skipView.setVisibility(View.VISIBLE);
    TipView tipView = this.viewHolder.getTipView();
    if ((tipView != null) && (this.adLoader != null) && (this.adLoader.getOrder() != null))
    {
      String dspName = this.adLoader.getOrder().dspName;
      if (!TextUtils.isEmpty(dspName))
      {
        tipView.setTipText(dspName);
        tipView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * With no source size, it scales against a 1280 or 1920 reference height: an sHeight of 2340
   * gives 1.21875. Otherwise it scales the source to the screen width, takes the larger of that
   * height and the screen height, and divides by the source height. A 1080x1920 source on a
   * 720x1280 screen gives 1280 / 1920 ≈ 0.667.
   */
  private float computeResizeRatio(int from_width, int from_height)
  {
    float ratio;
    //宽和高均未给出
    if ((from_width <= 0) && (from_height <= 0))
    {
      //以最大高度为主
      if (TadUtil.sHeight <= 1280)
      {
        ratio = 1.0F *  TadUtil.sHeight/ 1280.0F;
      } else {
        ratio = 1.0F *  TadUtil.sHeight/ 1920.0F;
      }
    }
    else
    {
      int target_width = TadUtil.sWidth;
      int target_height = TadUtil.sHeight;
      //尺寸一致
      if ((from_width == target_width) && (from_height == target_height))
      {
        ratio = 1.0F;
      }
      else
      {
        float aspect = from_width / (from_height * 1.0F);
        int scaledHeight = (int)(target_width / aspect);
        int height = target_height;
        if (scaledHeight >= target_height)
        {
          height = scaledHeight;
        }
        ratio = height /  (from_height * 1.0F);
      }
    }
    return ratio;
  }

  /**
   * Scales the image to cover the screen, using swapped dimensions on TV, then crops. The crop is
   * centred horizontally, and vertically it keeps the bottom. to_width holds the scaled height and
   * to_height the scaled width, matching the createScaledBitmap argument order. For 1080x2340 onto
   * 720x1280, the result is 720x1560 with 280 rows cut from the top. For 1080x1620, the result is
   * 853x1280 with 66 columns cut from each side. Each intermediate bitmap, including the input, is
   * recycled once no longer returned.
   */
  private Bitmap cropBitmap(Bitmap bitmap){
    Bitmap result;
    //原始图的宽和高
    int from_width = bitmap.getWidth();
    int from_height = bitmap.getHeight();
    float from_ratio = (float)(from_width / (from_height * 1.0));
    int target_width = this.isTvApp ?  TadUtil.sHeight:TadUtil.sWidth;
    int target_height = this.isTvApp ?  TadUtil.sWidth:TadUtil.sHeight;
    //一致
    if((from_width == target_width) && (from_height == target_height)){
      return bitmap;
    }
    else {
      int to_width = (int)(target_width / from_ratio);
      int to_height;
      if(to_width < target_height){
        to_width = target_height;
        to_height = (int)(target_height * from_ratio);
      }
      else {
        to_height = target_width;
      }
      Bitmap resize = Bitmap.createScaledBitmap(bitmap, to_height, to_width, true);
      if(resize!=bitmap)
          bitmap.recycle();
      result = Bitmap.createBitmap(resize, (resize.getWidth() - target_width) / 2, resize.getHeight() - target_height, target_width, target_height);
      if(result!=resize)
          resize.recycle();
    }
    return result;
    }

  /**
   * Returns early until loadTvResources has finished. It then drops any pending message 5 (the
   * image task's failure message), shows the logo unless the order hides it, takes focus so
   * TvKeyListener gets key presses, and starts the click animation when there is scheme data.
   */
  final void showClickableCoverForTV()
  {
    SLog.d("SplashView", "showClickableCoverForTV:isResLoaded[" + this.resourceLoaded + "]");
    if (!this.resourceLoaded)
    {
      return;
    }
    if (this.handler != null)
      this.handler.removeMessages(5);
    this.tvLogoView = this.viewHolder.getCornerImage();
    if ((this.tvLogoView != null) && (this.logoBitmap != null) && (!this.adLoader.getOrder().hideLogo))
    {
      this.tvLogoView.setImageBitmap(this.logoBitmap);
      this.tvLogoView.setVisibility(View.VISIBLE);
    }
    setFocusable(true);
    requestFocus();
    setOnKeyListener(new TvKeyListener(this));
    if (!TextUtils.isEmpty(this.adLoader.getOpenSchemeData()))
    {
      ImageView imageView = this.viewHolder.getTopLeftImage();
      if ((this.clickCoverAnimation != null) && (imageView != null))
      {
        imageView.setVisibility(View.VISIBLE);
        imageView.setBackgroundDrawable(this.clickCoverAnimation);
        this.clickCoverAnimation.start();
      }
    }
  }

  /**
   * Opens the URL in an outside browser only when the app config's way is 0 and the URL is not
   * intercepted; otherwise it starts AdLandingPageActivity with the URL and order id. In both
   * cases onJump runs first.
   */
  final void openLandingPage(String url)
  {
    if ((AppAdConfig.getInstance().getOpenLandingPageWay() == 0) && (!Utils.isIntercepted(url)))
    {
      openInBrowser(url);
      return;
    }
    onJump();
    Intent intent = new Intent(this.context, AdLandingPageActivity.class);
    // A new task is needed because the context may not be an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("AD_LANDING_PAGE_URL", url);
    intent.putExtra("AD_LANDING_PAGE_OERDER", this.adLoader.getOrder().oid);
    intent.putExtra("original_from", false);
    this.context.startActivity(intent);
  }

  /**
   * onJump has already set finished, so on ActivityNotFoundException the flag is cleared to let
   * onPlayEnd run and report a failed end.
   */
  private void openInBrowser(String url)
  {
    if (url == null)
      return;
    try
    {
      onJump();
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      this.context.startActivity(intent);
      return;
    }
    catch (ActivityNotFoundException e)
    {
      finished = false;
      onPlayEnd(false);
    }
  }

  /**
   * This and the other log-only overrides below are parts of the rich-media interface that have no
   * meaning for a splash ad, so they return neutral values.
   */
  @Override
  public float getVideoPlayedProgress()
  {
    SLog.e("UnsupportedOperationException for splash h5 ad: getProgress");
    return 0.0F;
  }

  @Override
  public void getUrlsForVids(String[] vids, String format)
  {
    SLog.e("UnsupportedOperationException for splash h5 ad: getUrlsForVids");
  }

  @Override
  public boolean onKeyEvent(KeyEvent keyEvent)
  {
    return false;
  }

  /**
   * The rich-media view reports the loaded page here; passing 0,0 makes the click cover use the
   * screen-height ratio.
   */
  @Override
  public void onRichMediaPageLoaded(boolean isLoaded)
  {
    if (!this.richMediaLoaded)
    {
      this.richMediaLoaded = true;
      setupSkipButton();
      layoutClickCover(0, 0);
    }
  }

  /**
   * Ends the ad once. Event 956 is reported only when the ad was neither skipped nor clicked.
   * Receivers and the countdown ticks are stopped, H5 controls are hidden, and message 3 is posted
   * five seconds later when there is an image or H5 view. The listener's onTadEnd is then called.
   */
  public void onPlayEnd(boolean isSuccess)
  {
    SLog.d("SplashView", "onAdPlayEnd:" + isSuccess);
    if (this.finished)
    {
      return;
    }
    this.finished = true;
    if ((this.reportable) && (!this.jumped) && (this.adLoader != null))
      ReportSender.reportOrderEvent(this.adLoader.getOrder(), 956);
    SLog.d("SplashView", "onAdPlayEnd");
    unregisterReceivers();
    if (this.handler != null)
      handler.removeMessages(4);
    if (((this.splashBitmap != null) && (!this.splashBitmap.isRecycled())) || (this.mraidAdView != null))
    {
      if (this.mraidAdView != null)
      {
          hideH5Views();
      }
      if(this.handler != null)
          this.handler.sendEmptyMessageDelayed(3, 5000L);
    }
    if (this.requestListener != null)
        requestListener.onTadEnd(isSuccess);
    SLog.d("SplashView", "onAdPlayEnd finish");
  }

  /**
   * Same teardown as onPlayEnd, but it reports event 955, blocks later end reports through
   * reportable, and calls onTadJump instead. It is skipped when the ad has already finished.
   */
  private void onJump()
  {
    SLog.d("SplashView", "onAdJump");
    if (this.finished)
    {
      return;
    }
    this.reportable = false;
    ReportSender.reportOrderEvent(this.adLoader.getOrder(), 955);
    this.finished = true;
    SLog.d("SplashView", "onAdJump");
    unregisterReceivers();
    if (this.handler != null)
      handler.removeMessages(4);
    if (((this.splashBitmap != null) && (!this.splashBitmap.isRecycled())) || (this.mraidAdView != null))
    {
      if (this.mraidAdView != null)
      {
          hideH5Views();
      }
      if(this.handler != null)
          this.handler.sendEmptyMessageDelayed(3, 5000L);
    }
    if (this.requestListener != null)
        requestListener.onTadJump();
    SLog.d("SplashView", "onAdJump finish");
  }

  @Override
  public void pause()
  {
    SLog.e("UnsupportedOperationException for splash h5 ad: pause");
  }

  @Override
  public void resume()
  {
    SLog.e("UnsupportedOperationException for splash h5 ad: resume");
  }
  //跳过
  @Override
  public void requestDismiss()
  {
    SLog.d("SplashView", "requestDismiss:");
    if ((this.finished) || (this.handler == null))
      return;
    this.reportable = false;
    this.handler.removeMessages(1);
    this.handler.sendEmptyMessage(1);
  }

  @Override
  public int getPlayedPosition()
  {
    return 0;
  }

  @Override
  public AdTickerInfo getTickerInfo()
  {
    return null;
  }

  @Override
  public boolean isFullScreen()
  {
    return true;
  }

  @Override
  public void richMediaClickPing()
  {
  }

  @Override
  public void richMediaViewPing()
  {
    SLog.e("UnsupportedOperationException for splash h5 ad: richMediaViewPing");
  }

  @Override
  public void onH5StageReady()
  {
    SLog.e("UnsupportedOperationException for splash h5 ad: stageReady");
  }

  @Override
  public void seekVideo(int position)
  {
  }

  @Override
  public void setObjectViewable(int index, boolean viewable)
  {
      SLog.e("UnsupportedOperationException for splash h5 ad: setObjectViewable");
  }

  /**
   * Reports a click, then falls back to the loader's URL when the page passes nothing or the
   * literal string undefined. It does nothing if neither exists.
   */
  @Override
  public void viewMore(String url)
  {
    SLog.d("SplashView", "mraid viewMore:" + url);
    ReportSender.reportClick(this.adLoader.getOrder());
    if ((TextUtils.isEmpty(url)) || (url.equalsIgnoreCase("undefined")))
    {
      url = this.adLoader.getUrl();
      if (TextUtils.isEmpty(url))
        return;
    }
    openLandingPage(url);
  }

  /**
   * Returns an empty string when there is no loader or order.
   */
  @Override
  public String getParams()
  {
      String val = "";
      if((this.adLoader != null) && (this.adLoader.getOrder() != null))
          val = this.adLoader.getOrder().params;
      return val;
  }

  @Override
  public String getUserKey()
  {
    return TadUtil.getEncryptedParams();
  }

  /**
   * Removes the timed message 1 and the tick message 4, so the ad stays until something else ends
   * it.
   */
  @Override
  public void cancelSplashAdCountdown()
  {
    if (this.handler != null)
    {
      this.handler.removeMessages(1);
      this.handler.removeMessages(4);
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    SLog.d("SplashView", "detach from window");
  }

  @Override
  public View getView()
  {
    return this;
  }

  @Override
  public void removeRichAd()
  {
    onH5SkipAd();
  }
  //跳过开屏
  @Override
  public void onH5SkipAd()
  {
    ReportSender.reportOrderEvent(this.adLoader.getOrder(), 954);
    this.reportable = false;
    onPlayEnd(true);
  }

  /**
   * Disconnects the MRAID view from this view's callbacks and hides the skip and click controls,
   * so nothing can be triggered during the delayed teardown.
   */
  private void hideH5Views(){
      this.mraidAdView.setRichMediaAdView(null);
      if(this.skipView != null){
          this.skipView.setVisibility(View.GONE);
      }
      if(this.clickCoverLayout != null)
          this.clickCoverLayout.setVisibility(View.GONE);
  }

  /**
   * Destroys the MRAID view, deletes the unzip folder made by showH5Ad, detaches and recycles both
   * bitmaps, and clears every pending message. The handler is then set to null, so every later
   * guarded post does nothing. The folder is deleted only when the H5 path ends in .zip.
   */
  final void recycle(){
    SLog.d("SplashView", "recycle");
    if(this.mraidAdView != null){
        this.mraidAdView.destroy();
        //清除解压目录
        String path = this.adLoader.getH5Path();
        if(path.endsWith(".zip")){
            path = path.substring(0, path.length() - 4) + File.separator;
            try
            {
                Utils.deleteFile(new File(path));
            }
            catch (Exception exception)
            {
                SLog.e("Unzip h5file ERROR: " + exception);
            }
        }
        this.mraidAdView = null;
    }

    //------------view的bitmap回收--------------
    //图片绑定解除
    if((splashBitmap != null) && (!splashBitmap.isRecycled())){
        SLog.d("SplashView", "recycle:" + splashImageView);
        if(this.splashImageView != null){
            this.splashImageView.setImageBitmap(null);
        }
        SLog.d("SplashView", "recycle:" + splashBitmap);
        //回收Bitmap空间
        this.splashBitmap.recycle();
        this.splashBitmap = null;
    }
      if((logoBitmap != null) && (!logoBitmap.isRecycled())){
          SLog.d("SplashView", "recycle:" + splashImageView);
          if(this.tvLogoView != null){
              this.tvLogoView.setImageBitmap(null);
          }
          SLog.d("SplashView", "recycle:" + splashBitmap);
          //回收Bitmap空间
          this.logoBitmap.recycle();
          this.logoBitmap = null;
      }
      if(this.handler != null){
          this.handler.removeCallbacksAndMessages(null);
          this.handler = null;
      }
  }

  /**
   * Adds the prepared container so it fills this view.
   */
  private void addContainerView(){
      LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      //加入容器
      this.addView(this.containerLayout, layoutParams);
  }

  /**
   * After each layout pass, shrinks the title and description text 1 px at a time until each fits
   * its measured width or the size reaches 1 px. A title measuring 400 px in a 360 px view at 40
   * px text drops until it fits. Errors are only logged, so a failure never breaks layout.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
      super.onLayout(changed, left, top, right, bottom);
      try
      {
          if((this.titleView != null) && (this.descView != null))
          {
              //若长度超过，减小字号
              int titleWidth = this.titleView.getMeasuredWidth();
              float titleSize = this.titleView.getTextSize();
              for(float width = SplashLayout.measureTextWidth(this.title, titleSize); (width > titleWidth) && (titleSize > 1.0F); width = SplashLayout.measureTextWidth(this.title, titleSize))
              {
                  titleSize -= 1.0F;
              }
              this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

              int descWidth = this.descView.getMeasuredWidth();
              float descSize = this.descView.getTextSize();

              for(float width = SplashLayout.measureTextWidth(this.desc, descSize); (width > descWidth) && (descSize > 1.0F); width = SplashLayout.measureTextWidth(this.desc, descSize)){
                descSize -= 1.0F;
              }
              this.descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);

          }
      }
      catch (Throwable e)
      {
          //转换为字符串
          SLog.d("SplashView", Log.getStackTraceString(e));
      }
  }
  //监听网络类型
  public class ConnectionChangeReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Forwards the current network status to the H5 page, if one is shown.
      if (mraidAdView != null)
          mraidAdView.onNetworkStatusChange(NetworkUtil.getNetStatus(SplashAdView.this.context));
    }
  }

  private class VolumeReceiver extends BroadcastReceiver
  {
    /**
     * Last music-stream level applied, so repeated broadcasts at the same level are ignored.
     */
    private int lastVolume;

    private VolumeReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (!TadUtil.isEqual("android.media.VOLUME_CHANGED_ACTION", intent.getAction()))
        return;
      // The same preconditions as registration are checked again because the media player can
      // change after the receiver is registered.
      if ((SplashAdView.this.maxVolume <= 0.0F) || (SplashAdView.this.mediaPlayer == null))
        return;
      // Only changes to the music stream are applied. lastVolume starts at 0, so a first report of
      // 0 is ignored.
      if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) != AudioManager.STREAM_MUSIC)
        return;
      int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
      if (volume == this.lastVolume)
        return;
      this.lastVolume = volume;
      // Maps the stream step to the player's 0 to 1 range, so step 9 of 15 gives 0.6. A missing
      // level (−1) gives a negative value and is skipped.
      float fraction = volume / SplashAdView.this.maxVolume;
      if ((fraction >= 0.0F) && (fraction <= 1.0F))
      {
        try
        {
          SplashAdView.this.mediaPlayer.setVolume(fraction, fraction);
        }
        catch (Exception exception)
        {
          SLog.e("SplashView", exception);
        }
      }
    }
  }
}
