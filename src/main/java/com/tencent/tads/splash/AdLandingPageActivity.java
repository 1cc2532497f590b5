package com.tencent.tads.splash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.view.AdPage;
import com.tencent.ads.view.LandingPageListener;
import com.tencent.tads.data.TadOrder;

import java.io.File;

/**
 * The in-app landing page of an ad click: an AdPage with the SDK's (or the host's) service handler,
 * the url of AD_LANDING_PAGE_URL, reported under the oid of AD_LANDING_PAGE_OERDER, and the share
 * info of the order in AD_LANDING_PAGE_ORDER_ORIGIN when one came. The page is trusted with the
 * user's login (the bridge's safe calls) only when that order's safeInterface says so.
 */
public class AdLandingPageActivity extends Activity implements LandingPageListener
{
  public static final int FILE_CHOOSER = 1;
  private AdPage page;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A zero id means no animation was set, so the default transition stays.
    if (SplashAnimation.slideInRight != 0 && SplashAnimation.slideOutLeft != 0)
    {
      overridePendingTransition(SplashAnimation.slideInRight, SplashAnimation.slideOutLeft);
    }
    Intent intent = getIntent();
    Object order = intent.getSerializableExtra("AD_LANDING_PAGE_ORDER_ORIGIN");
    // false for a missing extra or one that is not a TadOrder.
    boolean safe = order instanceof TadOrder && ((TadOrder) order).safeInterface;
    page = new AdPage(this, this, false, safe, AppAdConfig.getInstance().getAdServiceHandler());
    page.setReportId(intent.getStringExtra("AD_LANDING_PAGE_OERDER"));
    if (order instanceof TadOrder)
    {
      page.setShareInfo(((TadOrder) order).shareInfo);
    }
    page.attachToActivity();
    page.loadUrl(intent.getStringExtra("AD_LANDING_PAGE_URL"));
  }

  @Override
  public void finish()
  {
    super.finish();
    // Set after super.finish, and the reverse of the opening transition; skipped when either id is
    // zero.
    if (SplashAnimation.slideInLeft != 0 && SplashAnimation.slideOutRight != 0)
    {
      overridePendingTransition(SplashAnimation.slideInLeft, SplashAnimation.slideOutRight);
    }
  }

  @Override
  public void onBackPressed()
  {
    // Back closes the landing view first; the activity itself goes back only when there is none.
    if (page.hasLandingView())
    {
      page.close();
    }
    else
    {
      super.onBackPressed();
    }
  }

  /** The file the page asked for: the picked one, or the camera's photo. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == FILE_CHOOSER && page.getFileChooserCallback() != null)
    {
      Uri picked = null;
      // A cancelled or failed pick gives null.
      if (resultCode == RESULT_OK)
      {
        // On OK, the picked data wins; without it, the camera's photo path is used if the page set
        // one.
        picked = data != null && data.getData() != null ? data.getData()
            : page.getCameraImagePath() == null ? null : Uri.fromFile(new File(page.getCameraImagePath()));
      }
      // Answered even with null, so the page is not left waiting; the chooser is reset after the
      // answer.
      page.getFileChooserCallback().onReceiveValue(picked);
      page.resetFileChooser();
    }
  }

  @Override
  public void onLandingViewPresented()
  {
  }

  @Override
  public void onCloseButtonClicked()
  {
    page.close();
  }

  @Override
  public void onLandingViewWillClose()
  {
  }

  @Override
  public void onLandingViewClosed()
  {
    // The activity ends only once the view has closed; the close button and back only start that
    // close.
    finish();
  }
}
