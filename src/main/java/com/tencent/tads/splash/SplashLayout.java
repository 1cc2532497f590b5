package com.tencent.tads.splash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdTipView;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

/**
 * Builds the splash screen view tree for one display: a root frame holding a relative content
 * layer plus overlay controls, all created hidden.
 */
public final class SplashLayout
{
  private Context context;
  private FrameLayout rootLayout;
  private RelativeLayout contentLayout;
  private FrameLayout bgContainer;
  private ImageView bgImage;
  private ImageView cornerImage;
  private ImageView topLeftImage;
  private View bgLayoutView;

  private View skipView;
  private View countdownView;
  private AdTipView tipView;

  private LinearLayout bottomBar;
  private TextView titleView;
  private TextView subtitleView;
  private ImageView guideImage;
  private SplashAdView2 splashAdView;

  public SplashLayout(Context context)
  {
    this.context = context;
  }

  public FrameLayout getBgContainer()
  {
    return this.bgContainer;
  }

  public View getSkipView()
  {
    return this.skipView;
  }

  public AdTipView getTipView()
  {
    return this.tipView;
  }

  public TextView getTitleView()
  {
    return this.titleView;
  }

  public TextView getSubtitleView()
  {
    return this.subtitleView;
  }

  public SplashAdView2 getSplashAdView()
  {
    return this.splashAdView;
  }

  public ImageView getBgImage()
  {
    return this.bgImage;
  }

  public ImageView getCornerImage()
  {
    return this.cornerImage;
  }

  public ImageView getTopLeftImage()
  {
    return this.topLeftImage;
  }

  public View getBgLayoutView()
  {
    return this.bgLayoutView;
  }

  public LinearLayout getBottomBar()
  {
    return this.bottomBar;
  }

  public View getCountdownView()
  {
    return this.countdownView;
  }

  /**
   * Returns the root frame; the background sits under the controls added by layoutControls, so
   * that call must come after the background is added.
   */
  public FrameLayout createBackgroundView()
  {
    this.rootLayout = new FrameLayout(this.context);
    this.contentLayout = new RelativeLayout(this.context);
    this.bgContainer = new FrameLayout(this.context);
    FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(-1, -1);
    // Gravity 1 centers horizontally within the match-parent container.
    bgParams.gravity = 1;
    try
    {
      // The cast fails when the context is not an Activity; the catch below logs that and the
      // image background is still added.
      if ((AppAdConfig.getInstance().getBGType() == AppAdConfig.BGTYPE.LAYOUT) && ((Activity)this.context != null))
      {
        this.bgLayoutView = ((LayoutInflater)((Activity)this.context).getSystemService("layout_inflater")).inflate(AppAdConfig.getInstance().getBGResId(), null);
        this.bgContainer.addView(this.bgLayoutView, bgParams);
      }
    }
    catch (Throwable t)
    {
      SLog.d("SplashLayout", Log.getStackTraceString(t));
    }
    // For LAYOUT backgrounds the resource id belongs to the inflated layout, so the image gets id
    // 0 and stays empty.
    int i = 0;
    this.bgImage = new ImageView(this.context);
    if (AppAdConfig.getInstance().getBGType() != AppAdConfig.BGTYPE.LAYOUT)
      i = AppAdConfig.getInstance().getBGResId();
    // WINDOW_BG draws the resource as image content so the configured scale type applies; other
    // types set it as the view background.
    if (AppAdConfig.getInstance().getBGType() == AppAdConfig.BGTYPE.WINDOW_BG)
      this.bgImage.setImageResource(i);
    else
      this.bgImage.setBackgroundResource(i);
    this.bgImage.setScaleType(AppAdConfig.getInstance().getScaleType());
    this.bgContainer.addView(this.bgImage, bgParams);
    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, -1);
    this.contentLayout.addView(this.bgContainer, contentParams);
    layoutControls();
    return this.rootLayout;
  }

  /**
   * Returns a root frame holding a SplashAdView2 instead of the configured background, then adds
   * the same controls.
   */
  public FrameLayout createAdLayout(boolean flag)
  {
    this.rootLayout = new FrameLayout(this.context);
    this.contentLayout = new RelativeLayout(this.context);
    LinearLayout adContainer = new LinearLayout(this.context);
    this.splashAdView = new SplashAdView2(this.context, flag);
    LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(-1, -1);
    // Gravity 81 is bottom with horizontal centering.
    adParams.gravity = 81;
    adContainer.addView(this.splashAdView, adParams);
    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, -1);
    this.contentLayout.addView(adContainer, contentParams);
    layoutControls();
    return this.rootLayout;
  }

  // TV builds get a countdown and remote-key hints; other builds get a skip button and a bottom bar.
  private void layoutControls()
  {
    // Acts as a flag: 1 on TV, reused below to decide whether the bottom bar is built.
    int i = AdSetting.getApp() == AdSetting.APP.TV ? 1 : 0;
    ImageView skipImage;
    Object params;
    if (i != 0)
    {
      // Sizes below are written for a 1080-wide layout and scaled by the real screen width.
      int screenWidth = Utils.sWidth;
      Object timerView;
      if (AdConfig.getInstance().isCircularTimerEnabled())
      {
        timerView = new CircularProgressBar(this.context);
        ((CircularProgressBar)timerView).setProgress(99.9F);
        ((CircularProgressBar)timerView).setCircleTextSize(Utils.getValueRelativeTo1080P(screenWidth, 30));
        ((CircularProgressBar)timerView).setCircleStrokeWidth(Utils.getValueRelativeTo1080P(screenWidth, 3));
        // The square timer is 68 units at 1080 width, so about 45 px on a 720-wide screen.
        params = new RelativeLayout.LayoutParams(Utils.getValueRelativeTo1080P(screenWidth, 68), Utils.getValueRelativeTo1080P(screenWidth, 68));
        this.countdownView = ((View)timerView);
      }
      else
      {
        params = new RelativeLayout.LayoutParams(Utils.getValueRelativeTo1080P(screenWidth, 305), Utils.getValueRelativeTo1080P(screenWidth, 80));
        timerView = new TextView(this.context);
        ((TextView)timerView).setTextColor(-102400);
        ((TextView)timerView).setBackgroundColor(-872415232);
        ((TextView)timerView).setGravity(17);
        ((TextView)timerView).setTextSize(0, Utils.getValueRelativeTo1080P(screenWidth, 36));
        this.countdownView = ((View)timerView);
      }
      // Starts hidden, like every control here; callers decide when to show it.
      this.countdownView.setVisibility(8);
      ((RelativeLayout.LayoutParams)params).addRule(11);
      ((RelativeLayout.LayoutParams)params).addRule(10);
      ((RelativeLayout.LayoutParams)params).rightMargin = Utils.getHorizontalSafeMargin(screenWidth);
      ((RelativeLayout.LayoutParams)params).topMargin = Utils.getVerticalSafeMargin(screenWidth);
      this.contentLayout.addView(this.countdownView, (ViewGroup.LayoutParams)params);
      // The skip bitmap is scaled by the same 1080 ratio, so its laid-out size follows screen
      // width and not density.
      Bitmap bitmap = com.tencent.ads.utility.AdBitmapLoader.loadBitmap("images/ad_tv_skip.png");
      // Example: a 1920-wide screen gives a factor of about 1.78.
      float f1 = Utils.sWidth * 1.0F / 1080.0F;
      skipImage = new ImageView(this.context);
      skipImage.setImageBitmap(bitmap);
      RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams((int)(f1 * bitmap.getWidth()), (int)(f1 * bitmap.getHeight()));
      skipParams.addRule(9);
      skipParams.addRule(12);
      skipParams.leftMargin = Utils.getHorizontalSafeMargin(screenWidth);
      skipParams.bottomMargin = Utils.getVerticalSafeMargin(screenWidth);
      skipImage.setVisibility(8);
      this.contentLayout.addView(skipImage, skipParams);
      this.skipView = skipImage;
      // A single space keeps the tip view non-empty until real text is set.
      this.tipView = new AdTipView(this.context).setTip(" ");
      RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(-2, -2);
      tipParams.addRule(9);
      tipParams.addRule(12);
      tipParams.leftMargin = Utils.getHorizontalSafeMargin(screenWidth);
      // Sits above the skip image: 1.1 times its scaled height plus the safe margin, so the two
      // never overlap.
      tipParams.bottomMargin = (int)(1.1F * f1 * bitmap.getHeight() + Utils.getVerticalSafeMargin(screenWidth));
      this.tipView.setVisibility(8);
      this.contentLayout.addView(this.tipView, tipParams);
      this.cornerImage = new ImageView(this.context);
      this.cornerImage.setVisibility(8);
      params = new RelativeLayout.LayoutParams(-2, -2);
      ((RelativeLayout.LayoutParams)params).addRule(11);
      ((RelativeLayout.LayoutParams)params).addRule(12);
      ((RelativeLayout.LayoutParams)params).rightMargin = Utils.getHorizontalSafeMargin(screenWidth);
      ((RelativeLayout.LayoutParams)params).bottomMargin = Utils.getVerticalSafeMargin(screenWidth);
      this.contentLayout.addView(this.cornerImage, (ViewGroup.LayoutParams)params);
      this.topLeftImage = new ImageView(this.context);
      this.topLeftImage.setVisibility(8);
      params = new RelativeLayout.LayoutParams(-2, -2);
      ((RelativeLayout.LayoutParams)params).addRule(9);
      ((RelativeLayout.LayoutParams)params).addRule(10);
      ((RelativeLayout.LayoutParams)params).leftMargin = Utils.getHorizontalSafeMargin(screenWidth);
      ((RelativeLayout.LayoutParams)params).topMargin = Utils.getVerticalSafeMargin(screenWidth);
      this.contentLayout.addView(this.topLeftImage, (ViewGroup.LayoutParams)params);
    }
    else
    {
      TextView skipText = new TextView(this.context);
      // Semi-transparent dark background shared with the bottom bar.
      skipText.setBackgroundColor(1714631475);
      skipText.setGravity(17);
      skipText.setTextSize(1, 16.0F);
      skipText.setTextColor(-1);
      this.skipView = skipText;
      // Non-TV skip button, 84 by 32 dp, pinned top-right with a 12 dp inset.
      params = new RelativeLayout.LayoutParams(Utils.dip2px(84), Utils.dip2px(32));
      ((RelativeLayout.LayoutParams)params).addRule(11);
      ((RelativeLayout.LayoutParams)params).rightMargin = Utils.dip2px(12);
      ((RelativeLayout.LayoutParams)params).topMargin = Utils.dip2px(12);
      skipText.setVisibility(8);
      this.contentLayout.addView(skipText, (ViewGroup.LayoutParams)params);
    }
    // The content layer is added before the bottom bar so the bar draws on top of it.
    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
    this.rootLayout.addView(this.contentLayout, frameParams);
    // Only non-TV builds get the title, subtitle and guide bar.
    if (i == 0)
    {
      this.bottomBar = new LinearLayout(this.context);
      LinearLayout textColumn = new LinearLayout(this.context);
      this.titleView = new TextView(this.context);
      this.subtitleView = new TextView(this.context);
      params = new LinearLayout.LayoutParams(-2, -2);
      ((LinearLayout.LayoutParams)params).bottomMargin = Utils.dip2px(5);
      this.titleView.setTextSize(2, 24.0F);
      this.titleView.setTextColor(-1);
      this.titleView.setSingleLine(true);
      this.titleView.setShadowLayer(1.0F, 0.0F, 2.0F, 1711276032);
      textColumn.addView(this.titleView, (ViewGroup.LayoutParams)params);
      params = new LinearLayout.LayoutParams(-2, -2);
      ((LinearLayout.LayoutParams)params).topMargin = Utils.dip2px(5);
      this.subtitleView.setTextSize(2, 18.0F);
      this.subtitleView.setTextColor(-1);
      this.subtitleView.setSingleLine(true);
      this.subtitleView.setShadowLayer(1.0F, 0.0F, 2.0F, 1711276032);
      textColumn.addView(this.subtitleView, (ViewGroup.LayoutParams)params);
      // Zero width with weight 1 lets the text column take whatever space the guide image leaves.
      params = new LinearLayout.LayoutParams(Utils.dip2px(0), -2);
      ((LinearLayout.LayoutParams)params).gravity = 19;
      ((LinearLayout.LayoutParams)params).leftMargin = Utils.dip2px(15);
      ((LinearLayout.LayoutParams)params).weight = 1.0F;
      textColumn.setOrientation(1);
      this.bottomBar.addView(textColumn, (ViewGroup.LayoutParams)params);
      this.guideImage = loadImageView("images/splash_ad_guide.png", false);
      this.guideImage.setContentDescription(null);
      LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(-2, -2);
      guideParams.leftMargin = Utils.dip2px(15);
      guideParams.rightMargin = Utils.dip2px(15);
      // Gravity 21 is right with vertical centering.
      guideParams.gravity = 21;
      this.bottomBar.addView(this.guideImage, guideParams);
      // The bar is 100 dp tall and lifted 100 dp off the bottom edge.
      frameParams = new FrameLayout.LayoutParams(-1, Utils.dip2px(100));
      frameParams.gravity = 80;
      frameParams.bottomMargin = Utils.dip2px(100);
      this.bottomBar.setBackgroundColor(1714631475);
      this.bottomBar.setVisibility(8);
      this.rootLayout.addView(this.bottomBar, frameParams);
    }
  }

  /**
   * Loads an asset as a background drawable scaled by density over 2, or over 3 when smaller is
   * set.
   */
  private ImageView loadImageView(String path, boolean smaller)
  {
    ImageView view = new ImageView(this.context);
    if (!smaller)
      view.setBackgroundDrawable(com.tencent.ads.utility.AdBitmapLoader.loadDrawable(path, Utils.sDensity / 2.0F));
    else
      view.setBackgroundDrawable(com.tencent.ads.utility.AdBitmapLoader.loadDrawable(path, Utils.sDensity / 3.0F));
    return view;
  }

  /**
   * Width in pixels of text at the given size with default paint settings.
   */
  public static float measureTextWidth(String text, float textSize)
  {
    TextPaint paint = new TextPaint();
    paint.setTextSize(textSize);
    return paint.measureText(text);
  }
}
