/*
 * Builds the view tree for a splash ad screen. There are two entry points: `createBackgroundView`
 * uses the configured background, and `createAdLayout` uses a `SplashVideoView`. Each one makes a
 * fresh root `FrameLayout` and content `RelativeLayout`, adds its main child, and then calls
 * `layoutControls`, which places the controls above it and attaches the content layout to the
 * root. Every control starts `GONE`, so callers must fetch it through its getter and make it
 * visible. A getter returns null until a create method has built its view. Because
 * `layoutControls` only assigns the fields for its own branch (TV or not), the other branch's
 * fields keep whatever an earlier call left, which is null on a new instance.
 */
package com.tencent.tads.splash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdBitmapLoader;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdTipView;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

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

  /**
   * All of the control fields are created hidden by `layoutControls`. Callers reach them through
   * the getters below to set their content and show them.
   */
  private View skipView;
  private View countdownView;
  private AdTipView tipView;

  private LinearLayout bottomBar;
  private TextView titleView;
  private TextView subtitleView;
  private ImageView guideImage;
  private SplashVideoView splashVideoView;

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

  public SplashVideoView getSplashVideoView()
  {
    return this.splashVideoView;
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
   * For the `LAYOUT` background type, this inflates the configured layout resource into
   * `bgContainer` and adds `bgImage` above it. For any other type, `bgImage` alone carries the
   * configured resource. Returns the new root, which is also kept in `rootLayout`.
   */
  public FrameLayout createBackgroundView()
  {
    this.rootLayout = new FrameLayout(this.context);
    this.contentLayout = new RelativeLayout(this.context);
    this.bgContainer = new FrameLayout(this.context);
    FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    bgParams.gravity = Gravity.CENTER_HORIZONTAL;
    // The cast to `Activity` throws when the context is not an `Activity`. The catch logs that,
    // and any inflation error, so the method still goes on to build the image background.
    try
    {
      if ((AppAdConfig.getInstance().getBGType() == AppAdConfig.BGTYPE.LAYOUT) && ((Activity)this.context != null))
      {
        // Inflating with a null parent ignores the root layout params from the XML, so `bgParams`
        // decides the size and gravity instead.
        this.bgLayoutView = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppAdConfig.getInstance().getBGResId(), null);
        this.bgContainer.addView(this.bgLayoutView, bgParams);
      }
    }
    catch (Throwable t)
    {
      SLog.d("SplashLayout", Log.getStackTraceString(t));
    }
    // For the `LAYOUT` type `bgResId` stays 0, so the image falls to `setBackgroundResource(0)`
    // and has no background. The inflated layout, added first and so drawn underneath, stays
    // visible.
    int bgResId = 0;
    this.bgImage = new ImageView(this.context);
    if (AppAdConfig.getInstance().getBGType() != AppAdConfig.BGTYPE.LAYOUT)
      bgResId = AppAdConfig.getInstance().getBGResId();
    // `WINDOW_BG` sets the resource as the image content, so the scale type applied next takes
    // effect. The other types set it as the background, which is stretched to the view bounds
    // whatever the scale type is.
    if (AppAdConfig.getInstance().getBGType() == AppAdConfig.BGTYPE.WINDOW_BG)
      this.bgImage.setImageResource(bgResId);
    else
      this.bgImage.setBackgroundResource(bgResId);
    this.bgImage.setScaleType(AppAdConfig.getInstance().getScaleType());
    this.bgContainer.addView(this.bgImage, bgParams);
    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.contentLayout.addView(this.bgContainer, contentParams);
    // Runs after the background is in `contentLayout`, so the controls it adds are drawn above
    // that background.
    layoutControls();
    return this.rootLayout;
  }

  /**
   * Returns a root frame holding a SplashVideoView instead of the configured background, then adds
   * the same controls.
   */
  public FrameLayout createAdLayout(boolean useVideoView)
  {
    this.rootLayout = new FrameLayout(this.context);
    this.contentLayout = new RelativeLayout(this.context);
    LinearLayout adContainer = new LinearLayout(this.context);
    // `useVideoView` is passed straight to the `SplashVideoView` constructor. This path never
    // touches `bgContainer` or `bgImage`, so those keep the values from any earlier
    // `createBackgroundView` call.
    this.splashVideoView = new SplashVideoView(this.context, useVideoView);
    LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    adParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    adContainer.addView(this.splashVideoView, adParams);
    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.contentLayout.addView(adContainer, contentParams);
    layoutControls();
    return this.rootLayout;
  }

  // TV builds get a countdown and remote-key hints; other builds get a skip button and a bottom bar.
  private void layoutControls()
  {
    boolean isTv = AdSetting.getApp() == AdSetting.APP.TV;
    RelativeLayout.LayoutParams params;
    if (isTv)
    {
      // TV sizes are design values for a 1080-wide screen, scaled to the current screen width by
      // `getValueRelativeTo1080P`.
      int screenWidth = Utils.sWidth;
      if (AdConfig.getInstance().isCircularTimerEnabled())
      {
        CircularProgressBar timerView = new CircularProgressBar(this.context);
        timerView.setProgress(99.9F);
        timerView.setCircleTextSize(Utils.getValueRelativeTo1080P(screenWidth, 30));
        timerView.setCircleStrokeWidth(Utils.getValueRelativeTo1080P(screenWidth, 3));
        params = new RelativeLayout.LayoutParams(Utils.getValueRelativeTo1080P(screenWidth, 68), Utils.getValueRelativeTo1080P(screenWidth, 68));
        this.countdownView = timerView;
      }
      else
      {
        params = new RelativeLayout.LayoutParams(Utils.getValueRelativeTo1080P(screenWidth, 305), Utils.getValueRelativeTo1080P(screenWidth, 80));
        TextView timerView = new TextView(this.context);
        timerView.setTextColor(-102400);
        timerView.setBackgroundColor(-872415232);
        timerView.setGravity(Gravity.CENTER);
        timerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getValueRelativeTo1080P(screenWidth, 36));
        this.countdownView = timerView;
      }
      // The countdown starts hidden in the top-right corner, inset by the safe margins computed
      // from the screen width.
      this.countdownView.setVisibility(View.GONE);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.rightMargin = Utils.getHorizontalSafeMargin(screenWidth);
      params.topMargin = Utils.getVerticalSafeMargin(screenWidth);
      this.contentLayout.addView(this.countdownView, params);
      Bitmap bitmap = AdBitmapLoader.loadBitmap("images/ad_tv_skip.png");
      // This is the ratio of screen width to 1080. For example, at a width of 1920 the scale is
      // about 1.78, so a 60-pixel-high skip bitmap is laid out about 106 pixels high.
      float scale = Utils.sWidth * 1.0F / 1080.0F;
      ImageView skipImage = new ImageView(this.context);
      skipImage.setImageBitmap(bitmap);
      RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams((int)(scale * bitmap.getWidth()), (int)(scale * bitmap.getHeight()));
      skipParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      skipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      skipParams.leftMargin = Utils.getHorizontalSafeMargin(screenWidth);
      skipParams.bottomMargin = Utils.getVerticalSafeMargin(screenWidth);
      skipImage.setVisibility(View.GONE);
      this.contentLayout.addView(skipImage, skipParams);
      this.skipView = skipImage;
      this.tipView = new AdTipView(this.context).setTip(" ");
      RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tipParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      tipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      tipParams.leftMargin = Utils.getHorizontalSafeMargin(screenWidth);
      // This lifts the tip above the skip image, which shares its bottom-left corner. The offset
      // is 1.1 times the scaled skip height plus the safe margin, so with scale 1.0 and a 60-pixel
      // bitmap it sits 66 pixels above the margin.
      tipParams.bottomMargin = (int)(1.1F * scale * bitmap.getHeight() + Utils.getVerticalSafeMargin(screenWidth));
      this.tipView.setVisibility(View.GONE);
      this.contentLayout.addView(this.tipView, tipParams);
      // The corner image (bottom-right) and the top-left image wrap their content and start
      // hidden. They show nothing until a caller gives them an image.
      this.cornerImage = new ImageView(this.context);
      this.cornerImage.setVisibility(View.GONE);
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.rightMargin = Utils.getHorizontalSafeMargin(screenWidth);
      params.bottomMargin = Utils.getVerticalSafeMargin(screenWidth);
      this.contentLayout.addView(this.cornerImage, params);
      this.topLeftImage = new ImageView(this.context);
      this.topLeftImage.setVisibility(View.GONE);
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.leftMargin = Utils.getHorizontalSafeMargin(screenWidth);
      params.topMargin = Utils.getVerticalSafeMargin(screenWidth);
      this.contentLayout.addView(this.topLeftImage, params);
    }
    else
    {
      // Outside TV builds, the skip control is an 84×32 dp text button in the top-right corner
      // with 12 dp margins. Its text is left to the caller, and it shares its background color
      // with the bottom bar.
      TextView skipText = new TextView(this.context);
      skipText.setBackgroundColor(ClickCoverTouchListener.NORMAL);
      skipText.setGravity(Gravity.CENTER);
      skipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
      skipText.setTextColor(Color.WHITE);
      this.skipView = skipText;
      params = new RelativeLayout.LayoutParams(Utils.dip2px(84), Utils.dip2px(32));
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.rightMargin = Utils.dip2px(12);
      params.topMargin = Utils.dip2px(12);
      skipText.setVisibility(View.GONE);
      this.contentLayout.addView(skipText, params);
    }
    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // `contentLayout` goes into the root before the bottom bar, so the bar, added later, is drawn
    // above the ad and its controls.
    this.rootLayout.addView(this.contentLayout, frameParams);
    if (!isTv)
    {
      this.bottomBar = new LinearLayout(this.context);
      LinearLayout textColumn = new LinearLayout(this.context);
      this.titleView = new TextView(this.context);
      this.subtitleView = new TextView(this.context);
      LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      textParams.bottomMargin = Utils.dip2px(5);
      this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
      this.titleView.setTextColor(Color.WHITE);
      this.titleView.setSingleLine(true);
      this.titleView.setShadowLayer(1.0F, 0.0F, 2.0F, 1711276032);
      textColumn.addView(this.titleView, textParams);
      textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      textParams.topMargin = Utils.dip2px(5);
      this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
      this.subtitleView.setTextColor(Color.WHITE);
      this.subtitleView.setSingleLine(true);
      this.subtitleView.setShadowLayer(1.0F, 0.0F, 2.0F, 1711276032);
      textColumn.addView(this.subtitleView, textParams);
      // A zero width with weight 1 gives the text column all the bar width left over after the
      // guide image and its margins. Single-line titles are cut to fit that width.
      LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(Utils.dip2px(0), ViewGroup.LayoutParams.WRAP_CONTENT);
      columnParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      columnParams.leftMargin = Utils.dip2px(15);
      columnParams.weight = 1.0F;
      textColumn.setOrientation(LinearLayout.VERTICAL);
      this.bottomBar.addView(textColumn, columnParams);
      // Passing `false` loads the guide drawable with the screen density divided by 2.
      this.guideImage = loadImageView("images/splash_ad_guide.png", false);
      this.guideImage.setContentDescription(null);
      LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      guideParams.leftMargin = Utils.dip2px(15);
      guideParams.rightMargin = Utils.dip2px(15);
      guideParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
      this.bottomBar.addView(this.guideImage, guideParams);
      // The bar is 100 dp high and sits 100 dp above the bottom edge of the root.
      frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(100));
      frameParams.gravity = Gravity.BOTTOM;
      frameParams.bottomMargin = Utils.dip2px(100);
      this.bottomBar.setBackgroundColor(ClickCoverTouchListener.NORMAL);
      this.bottomBar.setVisibility(View.GONE);
      this.rootLayout.addView(this.bottomBar, frameParams);
    }
  }

  /**
   * Returns an image view whose background is the drawable loaded from `path`. The second argument
   * to `AdBitmapLoader.loadDrawable` is the screen density divided by 2, or by 3 when `smaller` is
   * true. For example, at density 3.0 that gives 1.5 or 1.0. As a background, the drawable
   * stretches to the view's size.
   */
  private ImageView loadImageView(String path, boolean smaller)
  {
    ImageView view = new ImageView(this.context);
    if (!smaller)
      view.setBackgroundDrawable(AdBitmapLoader.loadDrawable(path, Utils.sDensity / 2.0F));
    else
      view.setBackgroundDrawable(AdBitmapLoader.loadDrawable(path, Utils.sDensity / 3.0F));
    return view;
  }

  /**
   * Measures `text` with a new `TextPaint` that has default typeface settings and the given size
   * in pixels. The width can therefore differ from a view that uses another typeface.
   */
  public static float measureTextWidth(String text, float textSize)
  {
    TextPaint paint = new TextPaint();
    paint.setTextSize(textSize);
    return paint.measureText(text);
  }
}
