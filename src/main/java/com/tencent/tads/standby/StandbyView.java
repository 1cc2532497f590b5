/*
 * Shows a full-screen TV standby ad in an `ImageSwitcher`, cycled by a `StandbyHandler` that the
 * constructor starts on the main looper. The first drawable comes from the loader in the
 * constructor. If there is none, the view stays empty and the end is reported immediately. When
 * the current order has a URL, a key hint appears, and pressing center, enter or play/pause then
 * reports a click. The click opens a scheme through the service handler, an in-app landing page or
 * a browser. Detaching from the window stops the handler, releases the loader and, when standby is
 * enabled, restarts the standby timer.
 */
package com.tencent.tads.standby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdBitmapLoader;
import com.tencent.ads.utility.DrawableUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.data.StandbyAdLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.ITadView;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.splash.AdLandingPageActivity;
import com.tencent.tads.utility.TadUtil;

public class StandbyView extends FrameLayout
  implements ViewSwitcher.ViewFactory, ITadView
{
  private FrameLayout container = null;
  ImageSwitcher imageSwitcher = null;
  private AdServiceHandler serviceHandler = AppAdConfig.getInstance().getAdServiceHandler();
  Drawable currentDrawable = null;
  private LinearLayout tipLayout = null;
  private ImageView tipImage = null;
  ITadOrder order = null;
  /**
   * Runs on the main looper so its ticks can touch views. It is set to null in
   * `onDetachedFromWindow`, which the handler and the click path check for.
   */
  Handler handler = new StandbyHandler(this, Looper.getMainLooper());
  StandbyAdLoader adLoader;
  private IAdUtil.ITadRequestListener requestListener;

  public StandbyView(Context context, StandbyAdLoader adLoader, IAdUtil.ITadRequestListener listener)
  {
    super(context);
    this.container = new FrameLayout(context);
    this.requestListener = listener;
    this.adLoader = adLoader;
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    this.imageSwitcher = new ImageSwitcher(context);
    this.container.addView(this.imageSwitcher, params);
    this.imageSwitcher.setFactory(this);
    // New images slide in from a distance of `TadUtil.sHeight` to the left, and old ones slide out
    // the same distance to the right, both over the configured animation duration.
    Animation animation = new TranslateAnimation(-TadUtil.sHeight, 0.0F, 0.0F, 0.0F);
    animation.setDuration(AdConfig.getInstance().getStandbyAnimation());
    this.imageSwitcher.setInAnimation(animation);
    animation = new TranslateAnimation(0.0F, TadUtil.sHeight, 0.0F, 0.0F);
    animation.setDuration(AdConfig.getInstance().getStandbyAnimation());
    this.imageSwitcher.setOutAnimation(animation);
    // The first tick is posted before the first drawable is fetched. If the loader has nothing,
    // the tick is removed again, and the container and tip views are never added.
    this.handler.sendEmptyMessageDelayed(1, AdConfig.getInstance().getStandbyInterval());
    this.currentDrawable = adLoader.moveToNextAndGetImgResource(true);
    if (this.currentDrawable != null)
    {
      this.imageSwitcher.setImageDrawable(this.currentDrawable);
      addView(this.container, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      this.order = adLoader.getTadOrder();
      buildTipViews();
      updateTipVisibility();
    }
    else
    {
      this.handler.removeMessages(1);
      notifyAdPlayEnd();
    }
  }

  @Override
  public boolean onKeyEvent(KeyEvent event)
  {
    boolean handled = false;
    switch (event.getKeyCode())
    {
    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_ENTER:
    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      // The click is taken only while the key hint is visible, which `updateTipVisibility` allows
      // only for a `TadOrder` with a non-empty URL. `tipLayout` exists only if the constructor
      // found a first drawable.
      if ((this.order != null) && ((this.order instanceof TadOrder)) && (this.tipLayout.getVisibility() == View.VISIBLE))
      {
        handleClick((TadOrder)this.order);
        handled = true;
      }
      break;
    }
    return handled;
  }

  /**
   * Does nothing. Teardown happens in `onDetachedFromWindow`.
   */
  @Override
  public void requestDismiss()
  {
  }

  @Override
  public View getView()
  {
    return this;
  }

  public void updateTipVisibility()
  {
    if (this.tipLayout != null)
    {
      // The key hint is hidden for a missing, empty or user-item order, or for an empty URL. The
      // tip image skips the URL check, so an order without a URL shows the image but not the hint,
      // and key presses are ignored.
      int layoutVisibility = (this.order == null) || (this.order.isEmpty()) || (this.order.isUserItem()) || (TextUtils.isEmpty(((TadOrder)this.order).url)) ? View.GONE : View.VISIBLE;
      if (this.tipLayout.getVisibility() != layoutVisibility)
        this.tipLayout.setVisibility(layoutVisibility);
    }
    if (this.tipImage != null)
    {
      int imageVisibility = (this.order == null) || (this.order.isEmpty()) || (this.order.isUserItem()) ? View.GONE : View.VISIBLE;
      if (this.tipImage.getVisibility() != imageVisibility)
        this.tipImage.setVisibility(imageVisibility);
    }
  }

  /**
   * Adds two hints directly to this view, above the container added earlier, so they are drawn on
   * top. The bottom-right hint is three text views on a rounded background 60 design units high,
   * with the middle word colored by a span. The bottom-left hint is a bitmap scaled from design
   * units. Both start hidden until `updateTipVisibility` runs.
   */
  public void buildTipViews()
  {
    int screenWidth = Utils.sWidth;
    int padding = Utils.getValueRelativeTo1080P(screenWidth, 24);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    int textSize = Utils.getValueRelativeTo1080P(screenWidth, 30);
    int margin = Utils.getValueRelativeTo1080P(screenWidth, 4);
    this.tipLayout = new LinearLayout(getContext());
    this.tipLayout.setVisibility(View.GONE);
    this.tipLayout.setPadding(padding, 0, padding, 0);
    this.tipLayout.setGravity(Gravity.CENTER);
    this.tipLayout.setBackgroundDrawable(DrawableUtil.createRoundedDrawable(-1090519040, padding));
    TextView pressText = new TextView(getContext());
    pressText.setText("按");
    pressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    pressText.setTextColor(2147483647);
    this.tipLayout.addView(pressText, textParams);
    textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    textParams.leftMargin = margin;
    textParams.rightMargin = margin;
    SpannableString keyName = new SpannableString("确定键");
    keyName.setSpan(new ForegroundColorSpan(-36864), 0, keyName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView keyText = new TextView(getContext());
    keyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    keyText.setText(keyName);
    this.tipLayout.addView(keyText, textParams);
    textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    TextView moreText = new TextView(getContext());
    moreText.setText("了解更多");
    moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    moreText.setTextColor(2147483647);
    this.tipLayout.addView(moreText, textParams);
    FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getValueRelativeTo1080P(screenWidth, 60));
    tipParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    tipParams.bottomMargin = Utils.getVerticalSafeMargin(screenWidth);
    tipParams.rightMargin = Utils.getHorizontalSafeMargin(screenWidth);
    addView(this.tipLayout, tipParams);
    Bitmap tipBitmap = AdBitmapLoader.loadBitmap("images/ad_standby_tip.png");
    // The bitmap's own pixel size is treated as a 1080-wide design value and scaled to the screen
    // width.
    int tipHeight = Utils.getValueRelativeTo1080P(screenWidth, tipBitmap.getHeight());
    int tipWidth = Utils.getValueRelativeTo1080P(screenWidth, tipBitmap.getWidth());
    this.tipImage = new ImageView(getContext());
    this.tipImage.setImageBitmap(tipBitmap);
    FrameLayout.LayoutParams tipImageParams = new FrameLayout.LayoutParams(tipWidth, tipHeight);
    tipImageParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
    tipImageParams.bottomMargin = Utils.getVerticalSafeMargin(screenWidth);
    tipImageParams.leftMargin = Utils.getHorizontalSafeMargin(screenWidth);
    addView(this.tipImage, tipImageParams);
  }

  @Override
  public View makeView()
  {
    // `ImageSwitcher` calls this factory to build the child views it alternates between. The black
    // background fills any area the image leaves uncovered.
    ImageView view = new ImageView(getContext());
    view.setBackgroundColor(Color.BLACK);
    view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    return view;
  }

  /**
   * Reports the click and stops the rotation so the clicked ad stays on screen. An open-scheme
   * type of 1 or 2 hands the order's scheme data to the service handler, and errors there are only
   * logged. Any other type opens the order's URL as a landing page.
   */
  private void handleClick(TadOrder tadOrder)
  {
    if (tadOrder != null)
    {
      ReportSender.reportClick(tadOrder);
      if (this.handler != null)
        this.handler.removeMessages(1);
      if ((tadOrder.openSchemeType != 1) && (tadOrder.openSchemeType != 2))
      {
        SLog.e("StandbyView", "jumpToAdLandingPage: " + tadOrder.url);
        openLandingPage(tadOrder.url);
      }
      else
      {
        try
        {
          notifyAdJump();
          SLog.e("StandbyView", "getOpenSchemeType: " + tadOrder.openSchemeType);
          this.serviceHandler.handleIntentUri(getContext(), tadOrder.getSchemeData());
        }
        catch (Throwable error)
        {
          SLog.e("Splash Click ERROR: " + error);
        }
      }
    }
  }

  /**
   * Reports order event 955 for a `TadOrder`, then tells the request listener, if there is one,
   * that the ad jumped.
   */
  private void notifyAdJump()
  {
    SLog.d("StandbyView", "onAdJump");
    if ((this.order != null) && ((this.order instanceof TadOrder)))
      ReportSender.reportOrderEvent((TadOrder)this.order, 955);
    SLog.d("StandbyView", "onAdJump");
    if (this.requestListener != null)
      this.requestListener.onTadJump();
    SLog.d("StandbyView", "onAdJump finish");
  }

  private void openLandingPage(String url)
  {
    // With landing-page mode 0 and a URL that `Utils` does not intercept, the page opens in an
    // external browser. Otherwise it opens in `AdLandingPageActivity`, with the URL and the loader
    // id as extras.
    if ((AppAdConfig.getInstance().getOpenLandingPageWay() == 0) && (!Utils.isIntercepted(url)))
    {
      openInBrowser(url);
    }
    else
    {
      notifyAdJump();
      Intent intent = new Intent(getContext(), AdLandingPageActivity.class);
      // A new task is needed because the view's context need not be an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("AD_LANDING_PAGE_URL", url);
      intent.putExtra("AD_LANDING_PAGE_OERDER", this.adLoader.getId());
      intent.putExtra("original_from", false);
      getContext().startActivity(intent);
    }
  }

  /**
   * A null URL does nothing and reports no jump. If no activity can handle the URL, the exception
   * is swallowed, but the jump has already been reported.
   */
  private void openInBrowser(String url)
  {
    if (url != null)
      try
      {
        notifyAdJump();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        getContext().startActivity(intent);
      }
      catch (ActivityNotFoundException ignored)
      {
      }
  }

  /**
   * Tells the request listener the ad ended by calling `onTadEnd(false)`. It is called when no
   * drawable is left to show.
   */
  public void notifyAdPlayEnd()
  {
    SLog.d("StandbyView", "onAdPlayEnd");
    if (this.requestListener != null)
      this.requestListener.onTadEnd(false);
    SLog.d("StandbyView", "onAdPlayEnd finish");
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Clears every pending message and nulls the handler, so a tick can no longer run on a
    // detached view.
    if (this.handler != null)
    {
      this.handler.removeMessages(1);
      this.handler.removeCallbacksAndMessages(null);
      this.handler = null;
    }
    // Releases the loader and then, if standby is enabled, restarts the standby timer with the
    // configured wait so standby can be shown again later.
    this.adLoader.release();
    if (AdConfig.getInstance().isStandbyEnabled())
      TadEventManager.startStandbyTimer(AdConfig.getInstance().getStandbyWait());
  }
}
