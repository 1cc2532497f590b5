/*
 * Builds the landing page's title bar in code: a horizontal row of text buttons around a centred
 * title, plus a separate spinner. Callers reach the views through getters. They drive visibility
 * through setHasShareInfo and through the callback from getWebviewProcessCallBack, which maps page
 * status to the spinner and the back button.
 */
package com.tencent.tads.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.ICommonLPTitleBar;

/**
 * The SDK's title bar of the landing page: back, close, the title, refresh and share, and a
 * loading indicator that follows the page's load. Each instance has views of its own.
 */
public class CommonLPTitleBar implements ICommonLPTitleBar
{
  private static final int HEIGHT_DP = 48;
  private final LinearLayout titleBar;
  private final TextView backView;
  private final TextView closeView;
  private final TextView titleView;
  private final TextView refreshView;
  private final TextView shareView;
  private final ProgressBar loadingView;

  public CommonLPTitleBar()
  {
    // Uses the SDK's shared Utils.CONTEXT, so Utils must be initialised before a bar is built.
    Context context = Utils.CONTEXT;
    titleBar = new LinearLayout(context);
    titleBar.setOrientation(LinearLayout.HORIZONTAL);
    titleBar.setGravity(Gravity.CENTER_VERTICAL);
    titleBar.setBackgroundColor(Color.rgb(245, 245, 245));
    backView = button(context, "返回", VIEW_TAG.BACK);
    // Back starts hidden and shows only when the page callback reports BACK_BUTTON_VISIBLE. Share
    // stays hidden until setHasShareInfo(true).
    backView.setVisibility(View.GONE);
    closeView = button(context, "关闭", VIEW_TAG.CLOSE);
    titleView = new TextView(context);
    titleView.setTextColor(Color.rgb(34, 34, 34));
    titleView.setSingleLine(true);
    titleView.setGravity(Gravity.CENTER);
    refreshView = button(context, "刷新", VIEW_TAG.REFRESH);
    shareView = button(context, "分享", VIEW_TAG.SHARE);
    shareView.setVisibility(View.GONE);
    titleBar.addView(backView);
    titleBar.addView(closeView);
    // Zero width with weight 1 lets the title take all the room left between the buttons.
    titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    titleBar.addView(refreshView);
    titleBar.addView(shareView);
    loadingView = new ProgressBar(context);
    // The spinner is never added to the bar, so whoever calls getLoadingView has to place it.
    loadingView.setVisibility(View.GONE);
  }

  private static TextView button(Context context, String text, VIEW_TAG tag)
  {
    TextView button = new TextView(context);
    button.setText(text);
    button.setTextColor(Color.rgb(0, 102, 204));
    // This padding is in raw pixels, not dp.
    button.setPadding(24, 0, 24, 0);
    // The VIEW_TAG on each button lets code that receives a view tell which control it is.
    button.setTag(tag);
    return button;
  }

  public View getTitleBar()
  {
    return titleBar;
  }

  public int getTitleBarHeightInDp()
  {
    // The 48 is only reported; the bar's layout sets no height of its own.
    return HEIGHT_DP;
  }

  public View getCloseView()
  {
    return closeView;
  }

  public View getRefreshView()
  {
    return refreshView;
  }

  public View getShareView()
  {
    return shareView;
  }

  public View getBackView()
  {
    return backView;
  }

  public TextView getTitleView()
  {
    return titleView;
  }

  public View getLoadingView()
  {
    return loadingView;
  }

  public void setHasShareInfo(boolean hasShareInfo)
  {
    shareView.setVisibility(hasShareInfo ? View.VISIBLE : View.GONE);
  }

  public WebviewProcessCallBack getWebviewProcessCallBack()
  {
    // Each call makes a new callback bound to this bar's views. Any status other than the three
    // named ones hides the spinner.
    return new WebviewProcessCallBack()
    {
      @Override
      public void onProcess(WEBVIEW_STATUS status)
      {
        switch (status)
        {
        case SHOW_LOADING_VIEW:
          loadingView.setVisibility(View.VISIBLE);
          break;
        case BACK_BUTTON_VISIBLE:
          backView.setVisibility(View.VISIBLE);
          break;
        case BACK_BUTTON_GONE:
          backView.setVisibility(View.GONE);
          break;
        default:
          loadingView.setVisibility(View.GONE);
          break;
        }
      }
    };
  }

  /** The bar does nothing of its own before the page acts on a click. */
  public ClickPreProcessCallBack getClickPreProcessCallBack()
  {
    return null;
  }
}
