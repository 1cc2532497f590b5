/*
 * Shows an ad landing page as a full-screen overlay: a title bar from the service handler, a web
 * view below it, and an error view drawn over it when loading fails or a URL is intercepted. The
 * constructor builds the script bridge and the title bar. attachToActivity puts the page into the
 * activity content and may slide it in. loadUrl creates and configures the web view. Title bar and
 * error view clicks come back through onClick and are dispatched by VIEW_TAG. Closing runs
 * finishClose, then dismiss, then removeFromParent, and the removed flag makes teardown run once
 * per attach.
 */
package com.tencent.ads.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdShareInfo;
import com.tencent.ads.js.AdJsBridge;
import com.tencent.ads.js.AdJsChromeClient;
import com.tencent.ads.js.AdJsWebViewClient;
import com.tencent.ads.service.AdQuality;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ErrorReporter;
import com.tencent.ads.service.ServiceConfig;
import com.tencent.ads.utility.AdBitmapLoader;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener.ShareAction;
import com.tencent.tads.main.AdServiceListener.ShareType;
import com.tencent.tads.main.ICommonLPTitleBar.VIEW_TAG;
import com.tencent.tads.main.ICommonLPTitleBar.WEBVIEW_STATUS;
import com.tencent.tads.main.SLog;
import com.tencent.tads.splash.AdLandingPageActivity;
import com.tencent.tads.view.CommonLPTitleBar;

import java.io.File;

/**
 * Acts as the click listener for the title bar controls and the error view, and as the bridge's
 * Handler so page scripts can reach cookies, visibility, the activity and share status.
 */
public class AdPage extends RelativeLayout implements View.OnClickListener,
        AdJsBridge.Handler {
    /**
     * Both codes end in a reload of the current web view; MESSAGE_CLICK_ERROR is sent, with a
     * delay, only by reload() while an intercept error is on screen.
     */
    private final static int MESSAGE_REFRESH = 1000;
    private final static int MESSAGE_CLICK_ERROR = 1003;

    /**
     * The title bar gets this id so the web view and error view can be laid out below it with
     * RelativeLayout.BELOW; if the title bar could not be built, those rules find no anchor.
     */
    private final static int ID_TITLE_BAR = 99;
    private final static int ID_WEBVIEW = 101;

    Context context;

    /**
     * Set when loadUrl creates the cookie sync manager, so removeFromParent stops syncing only if
     * it was started.
     */
    private boolean cookieSyncEnabled;

    /**
     * Pending upload callback from the page, handed out by getFileChooserCallback; while it is
     * non-null, further chooser requests are dropped.
     */
    private ValueCallback<Uri> fileChooserCallback;
    /**
     * File that a camera capture should write to; set by createCameraIntent and cleared by
     * resetFileChooser.
     */
    private String cameraImagePath;

    private ScrollView scrollView;
    AdWebView webView;
    LinearLayout errorView;
    private ImageView errorImage;
    private TextView errorText;
    private String userKey;

    boolean shouldReload;

    /**
     * Guards removeFromParent so teardown runs at most once; attachToActivity clears it so a
     * re-attached page can be torn down again.
     */
    private boolean removed = false;

    private LandingPageListener listener;
    private AdServiceHandler adServiceHandler;

    private String reportId;

    /**
     * Last URL seen by the web view client callbacks; updateLoginCookie writes cookies against it
     * and does nothing while it fails the host check.
     */
    private String currentUrl;

    /**
     * Selects the branch showErrorView renders; handleInterception switches it to
     * ERROR_TYPE_INTERCEPT.
     */
    int errorType = ERROR_TYPE_NETWORK; // 使用网络错误

    private static final int ERROR_TYPE_NETWORK = 1;
    private static final int ERROR_TYPE_INTERCEPT = 2;

    /**
     * Set only by finishClose, so listener.onLandingViewClosed fires for closes that went through
     * finishClose.
     */
    private boolean userClosed = false;

    AdQuality adQuality;
    /**
     * Stays null below API 11 (see the constructor), which is why onClick's SHARE case checks it
     * before use.
     */
    AdJsBridge jsBridge = null;

    /**
     * Latest title from the chrome client; when it is empty, the BACK handler restores
     * defaultTitle instead.
     */
    String pageTitle;
    String defaultTitle;
    private AdItem adItem = null;

    private AdShareInfo shareInfo = null;

    /**
     * When true, opening slides in and closing slides out, and the close control always goes
     * through finishClose rather than the listener.
     */
    private boolean animated = true;

    CommonLPTitleBar titleBar;
    TextView titleView;
    private View refreshView;
    private View shareView;
    View backView;
    private View loadingView;
    ImageView clickTipView;
    private RelativeLayout.LayoutParams errorLayoutParams;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this view; reload() and setObjectViewable route web view calls through it so they
     * run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REFRESH:
                    // A null web view turns the message into a no-op; this happens, for example,
                    // after loadUrl blocked the first URL.
                    if (webView != null) {
                        webView.reload();
                    }
                    break;
                case MESSAGE_CLICK_ERROR:
                    if (webView != null) {
                        webView.reload();
                    }
                    break;
            }
        }
    };

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    @Override
    public String getUserKey() {
        // Returns what Utils.getUserData derives from the stored key, not the raw key.
        return Utils.getUserData(userKey);
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setShareInfo(AdShareInfo shareInfo) {
        this.shareInfo = shareInfo;
        // The share image is preloaded only when share info exists and the app config asks for a
        // local share image.
        if (null != shareInfo && AppAdConfig.getInstance().useLocalImageForShare()) {
            AppAdConfig.getInstance().getAdServiceHandler().preloadShareImage(shareInfo.getImageUrl());
        }
        // The title bar is told whether sharing is available, so passing null turns sharing off
        // there.
        if (this.titleBar != null) {
            titleBar.setHasShareInfo(shareInfo != null);
        }
    }

    public AdQuality getAdQuality() {
        return adQuality;
    }

    /**
     * @param animated
     *            true,有过渡动画效果，false无过渡动画效果
     */
    public AdPage(final Context context,
                  final LandingPageListener listener, final boolean animated,
                  final boolean debuggable, final AdServiceHandler adServiceHandler) {
        super(context);
        this.context = context;

        SLog.d("new AdPage" + context);
        this.listener = listener;
        this.animated = animated;

        this.adServiceHandler = adServiceHandler;

        Utils.initParams(this.context);

        // The bridge is created only on API 11 and later; on older systems jsBridge stays null and
        // the login status registration is skipped too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            jsBridge = new AdJsBridge("mraid", debuggable, this, adServiceHandler);
            if (this.adServiceHandler != null) {
                this.adServiceHandler.registerLoginStatusListener(jsBridge);
            }
        }

        initView();
    }

    private void initView() {
        this.setBackgroundColor(AppAdConfig.getInstance().getLandingPageBackgroundColor());

        // Consuming every touch that reaches this layout keeps taps from falling through to the
        // views underneath the overlay.
        setOnTouchListener(new RelativeLayout.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The listener hears "presented" before the title bar and loading view have been built.
        if (listener != null) {
            listener.onLandingViewPresented();
        }

        // addLoadingView takes its view from titleBar, so the title bar has to be built first.
        addTitleBar();

        addLoadingView();

        // These params fill the space below the title bar; showErrorView reuses them when it first
        // builds the error view.
        errorLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        errorLayoutParams.addRule(RelativeLayout.BELOW, ID_TITLE_BAR);

    }

    /**
     * Scales the hint from a 1080-pixel-wide design to the screen width: with Utils.sWidth 1920
     * the scale is about 1.78, so a 300x60 bitmap is laid out at 533x106, with the int casts
     * truncating. No view is added when the asset fails to load.
     */
    private void addClickTipView() {
        Bitmap bitmap = AdBitmapLoader.loadBitmap("images/ad_tv_web_click_tip.png");
        if (bitmap != null) {
            clickTipView = new ImageView(context);
            clickTipView.setImageBitmap(bitmap);
            float scale = Utils.sWidth * 1.0f / 1080;
            LayoutParams params = new LayoutParams((int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, 0, 0, Utils.getVerticalSafeMargin(Utils.sWidth));
            this.addView(clickTipView, params);
        }
    }

    public void attachToActivity() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.addRule(ALIGN_PARENT_TOP);
        // Clearing removed lets a later removeFromParent run its teardown again.
        this.removed = false;
        try {
            // A context that is not an Activity throws ClassCastException here; the exception is
            // reported and the page is left unattached, but the slide-in below still starts.
            Activity activity = (Activity) context;
            // The page is detached from any earlier parent first, because addContentView rejects a
            // view that already has a parent; this makes re-attaching the same page work.
            if (this.getParent() != null) {
                ((ViewGroup) this.getParent()).removeView(this);
            }
            activity.addContentView(this, params);
        } catch (Exception e) {
            ErrorReporter.reportException(e, "attachToCurrentActivity");
        }
        if (this.animated) {
            animateIn();
        }
    }

    /**
     * Any Throwable, including a failed cast to CommonLPTitleBar, is only logged and leaves
     * titleBar null, so every later use of it checks for null.
     */
    private void addTitleBar() {
        try {
            if (null == AppAdConfig.getInstance().getAdServiceHandler()) {
                SLog.d("AdPage", "adServiceHandler instance is null, get titlebar interface failed.");
            } else {
                // Uses the handler from AppAdConfig, not the one passed to the constructor.
                titleBar = (CommonLPTitleBar) AppAdConfig.getInstance().getAdServiceHandler().customTitleBar(context);
                if (null != titleBar &&
                        null != titleBar.getTitleBar()) {
                    titleBar.getTitleBar().setId(ID_TITLE_BAR);
                    // The title bar's height is given in dp and converted to pixels.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, Utils.dip2px(
                            titleBar.getTitleBarHeightInDp()));
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    addView(titleBar.getTitleBar(), params);

                    // onClick dispatches on each view's VIEW_TAG, so these views must carry the
                    // matching tag for their clicks to do anything. Controls the title bar does
                    // not supply are simply skipped.
                    if (null != titleBar.getCloseView()) {
                        titleBar.getCloseView().setOnClickListener(this);
                    }
                    if (null != titleBar.getTitleView()) {
                        titleView = titleBar.getTitleView();
                    }
                    if (null != titleBar.getRefreshView()) {
                        refreshView = titleBar.getRefreshView();
                        refreshView.setOnClickListener(this);
                    }
                    if (null != titleBar.getShareView()) {
                        shareView = titleBar.getShareView();
                        shareView.setOnClickListener(this);
                    }
                    if (null != titleBar.getBackView()) {
                        backView = titleBar.getBackView();
                        backView.setOnClickListener(this);
                    }

                } else {
                    SLog.d("AdPage", "create common titleBar instance failed");
                }
            }
        } catch (Throwable e) {
            SLog.d("AdPage", "addTitleBar failed");
        }
    }

    /**
     * Centres the title bar's loading view over the whole page; without a title bar there is no
     * loading view, and the later SHOW/DISMISS calls are skipped by their own null checks.
     */
    private void addLoadingView() {
        if (null != titleBar &&
                null != titleBar.getLoadingView()) {
            loadingView = titleBar.getLoadingView();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(loadingView, params);
        } else {
            SLog.d("AdPage", "create LoadingView failed.");
        }
    }

    final void reportAdExposure() {
        if (adItem != null) {
            // Reports only when adItem is set, using the ad's oid.
            ErrorReporter.report(String.valueOf(adItem.getOid()), "16001");
        }
    }

    /**
     * 广告主点击回流
     */
    final boolean isTadmindClick(final String url) {
        // Case-sensitive: only a tadmindclick parameter equal to the exact text true gives true;
        // any other value gives false.
        return "true".equals(
                Utils.getValueFromLink(url, "tadmindclick"));
    }

    private boolean handleInterception(String url) {
        boolean intercepted = false;
        // On a match, the error type is switched to intercept before the error view is shown, so
        // the view picks the intercept branch.
        if (Utils.isIntercepted(url)) {
            errorType = ERROR_TYPE_INTERCEPT;
            showErrorView();
            intercepted = true;
        }

        return intercepted;
    }

    /**
     * 加载要显示的网页。
     */
    public void loadUrl(String url) {
        SLog.d("AdPage", "loadWebView url: " + url);

        // An intercepted URL shows the error view before any web view is created, so webView keeps
        // whatever it held before.
        if (handleInterception(url)) {
            return;
        }

        if (null != titleBar &&
                null != titleBar.getWebviewProcessCallBack()) {
            titleBar.getWebviewProcessCallBack().onProcess(WEBVIEW_STATUS.SHOW_LOADING_VIEW);
        }

        // Quality timing starts before the web view is even created.
        if (adQuality != null) {
            adQuality.onLoadStart();
        }

        // Each call builds a fresh web view and adds it below the title bar; the field then points
        // at the newest one, and that is the one later reloaded and destroyed.
        webView = new AdWebView(context, true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.BELOW, ID_TITLE_BAR);
        this.addView(webView, params);

        if (AdSetting.getApp() == AdSetting.APP.TV) {

            addClickTipView();

        }

        webView.setId(ID_WEBVIEW);
        webView.setBackgroundColor(AppAdConfig.getInstance().getLandingPageBackgroundColor());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Only for hosts that pass isQqDomain: the user agent gets the channel id and, when known,
        // the app version appended, giving "<default agent> TadChid/<chid>
        // AppVersion/<versionName>". Cookies are enabled, session cookies dropped and the stored
        // login cookie applied.
        if (isQqDomain(url)) {
            StringBuffer userAgent = new StringBuffer();
            userAgent.append(webView.getSettings().getUserAgentString());
            userAgent.append(" TadChid/");
            userAgent.append(AdSetting.getChid());
            PackageManager manager = getContext().getPackageManager();
            // A failed package lookup only drops the version part; the rest of the user agent is
            // still set.
            try {
                PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
                if (!TextUtils.isEmpty(info.versionName)) {
                    userAgent.append(" AppVersion/");
                    userAgent.append(info.versionName);
                }

            } catch (Exception e) {
                SLog.e("AdPage", e.getMessage());
            }
            webView.getSettings().setUserAgentString(userAgent.toString());

            // The sync manager must exist before updateLoginCookie calls sync on it, and
            // cookieSyncEnabled records that it does for teardown.
            CookieSyncManager.createInstance(this.context);
            cookieSyncEnabled = true;
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            // updateLoginCookie tests currentUrl, not the url being loaded, so the cookie is
            // written here only if an earlier callback already left currentUrl on a matching host.
            updateLoginCookie(ServiceConfig.getInstance().getLoginCookie());
        }

        webView.setWebViewClient(new AdJsWebViewClient(jsBridge) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SLog.d("AdPage", "OverrideUrlLoading url:" + url);

                // The URL is recorded before the interception check, so currentUrl follows
                // navigation attempts even when they are blocked.
                currentUrl = url;

                // Returning true stops the web view from navigating to an intercepted URL; the
                // error view has already been shown.
                if (handleInterception(url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                currentUrl = url;

                SLog.d("AdPage", "onPageFinished url:" + url);

                // Hides the loading indicator that loadUrl or reload() showed.
                if (null != titleBar &&
                        null != titleBar.getWebviewProcessCallBack()) {
                    titleBar.getWebviewProcessCallBack().onProcess(WEBVIEW_STATUS.DISMISS_LOADING_VIEW);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                SLog.d("AdPage", "onPageStarted url:" + url);
                currentUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                // Only logs; the handling is left to the parent client.
                SLog.d("AdPage", "Received error: " + failingUrl
                        + " error: " + errorCode);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        AdWebChromeClient chromeClient = new AdWebChromeClient(jsBridge);
        // The chrome client gets the same bridge as the web view client, so script calls from both
        // reach this page as Handler.
        webView.setJsWebChromeClient(jsBridge, chromeClient);
        webView.setDownloadListener(new android.webkit.DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long length) {
                // 落地页内的下载请求不做处理
            }
        });
        // Loading starts only after both clients and the download listener are installed, so the
        // first page's callbacks are already handled.
        webView.loadUrl(url);

    }

    public ValueCallback<Uri> getFileChooserCallback() {
        return fileChooserCallback;
    }

    /**
     * Clears both the callback and the capture path, which reopens the single chooser slot.
     */
    public void resetFileChooser() {
        fileChooserCallback = null;
        cameraImagePath = null;
    }

    public String getCameraImagePath() {
        return cameraImagePath;
    }

    /**
     * 显示网络错误或拦截错误页面。
     */
    final void showErrorView() {
        // On TV no error view is built; the web view is just hidden.
        if (AdSetting.getApp() == AdSetting.APP.TV) {
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
        } else {
            // Any loading indicator is dismissed first so it does not sit on top of the error
            // view.
            if (null != titleBar &&
                    null != titleBar.getWebviewProcessCallBack()) {
                titleBar.getWebviewProcessCallBack().onProcess(WEBVIEW_STATUS.DISMISS_LOADING_VIEW);
            }
            // Built once and then reused; later calls only swap the image and visibility. Its
            // ERROR_REFRESH tag makes a tap on it reload through onClick.
            if (errorView == null) {
                errorView = new LinearLayout(context);
                errorView.setGravity(Gravity.CENTER);
                errorView.setOrientation(LinearLayout.VERTICAL);
                errorView.setTag(VIEW_TAG.ERROR_REFRESH);
                errorView.setOnClickListener(this);
                errorImage = new ImageView(context);
                errorText = new TextView(context);
                errorText.setGravity(Gravity.CENTER);
                errorText.setText("该页面无法正常访问");
                errorText.setTextColor(Color.rgb(103, 110, 117));
                // The text size is in raw pixels, as is the 75-pixel top margin below, so neither
                // scales with density.
                errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36.0f);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                errorView.addView(errorImage, imageParams);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textParams.topMargin = 75;
                errorView.addView(errorText, textParams);
                addView(errorView, errorLayoutParams);
            }
            // For a network error the title is cleared and only the image is shown, scaled to two
            // thirds of the screen density; at density 3.0 that passes 2.0.
            if (errorType == ERROR_TYPE_NETWORK) {
                if (titleView != null) {
                    titleView.setText(null);
                }
                errorImage.setBackgroundDrawable(AdBitmapLoader.loadDrawable("images/network_error.png",
                        2.0f * Utils.sDensity / 3.0f));
                errorText.setVisibility(View.GONE);
                if (null != titleBar &&
                        null != titleBar.getWebviewProcessCallBack()) {
                    titleBar.getWebviewProcessCallBack().onProcess(WEBVIEW_STATUS.ERROR);
                }
            } else {
                // For an intercept error the fixed title is shown, and the web view is replaced by
                // the error view with a back control so the user can step out.
                if (titleView != null) {
                    titleView.setText("推广页面");
                }
                // The web view is hidden and the back control shown only when both exist; when
                // loadUrl blocks the first URL there is no web view yet, so only the error view
                // appears.
                if (webView != null && backView != null) {
                    webView.setVisibility(View.GONE);
                    backView.setVisibility(View.VISIBLE);
                    if (null != titleBar &&
                            null != titleBar.getWebviewProcessCallBack()) {
                        titleBar.getWebviewProcessCallBack().onProcess(WEBVIEW_STATUS.BACK_BUTTON_VISIBLE);
                    }
                }
                errorImage.setBackgroundDrawable(AdBitmapLoader.loadDrawable("images/ad_intercept_error.png", 1.0f));
            }
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        // Pre-processing runs for every click, even on views without a VIEW_TAG tag, which are
        // otherwise ignored.
        if (null != titleBar &&
                null != titleBar.getClickPreProcessCallBack()) {
            titleBar.getClickPreProcessCallBack().onPreprocess(v);
        }

        if (null != v.getTag() &&
                v.getTag() instanceof VIEW_TAG) {
            VIEW_TAG tag = (VIEW_TAG) v.getTag();
            switch (tag) {
                case CLOSE:
                    // Without animation and with a listener, the close is handed to the listener
                    // and the page is not torn down here; in every other case finishClose recycles
                    // images and dismisses.
                    if (!animated && listener != null) {
                        listener.onCloseButtonClicked();
                    } else {
                        finishClose();
                    }
                    break;
                case REFRESH:
                    SLog.v(AdPage.class.getSimpleName(), "refreshImgBtn onClick");
                    shouldReload = false;
                    reload();
                    break;
                case SHARE:
                    if (shareInfo != null && jsBridge != null) {
                        SLog.v(AdPage.class.getSimpleName(), "shareImgBtn onClick");
                        jsBridge.showSharePanel(shareInfo.getTitle(), shareInfo.getSubtitle(), shareInfo.getUrl(),
                                shareInfo.getImageUrl(), true, null);
                    } else {
                        SLog.v(AdPage.class.getSimpleName(), "share info is null while share button is clicked.");
                    }
                    break;
                // While the error view shows, back first dismisses it instead of navigating: the
                // back control is hidden if there is no history, the title restored and the web
                // view shown again. The inner break ends the switch so goBack is not called.
                case BACK:
                    if (webView != null) {
                        if (errorView != null && errorView.isShown()) {
                            errorView.setVisibility(View.GONE);
                            if (!webView.canGoBack() && backView != null) {
                                backView.setVisibility(View.GONE);

                                if (titleBar != null && titleBar.getWebviewProcessCallBack() != null) {
                                    titleBar.getWebviewProcessCallBack().onProcess(WEBVIEW_STATUS.BACK_BUTTON_GONE);
                                }
                            }
                            if (titleView != null) {
                                titleView.setText(TextUtils.isEmpty(pageTitle) ? defaultTitle : pageTitle);
                            }
                            webView.setVisibility(View.VISIBLE);
                            break;
                        }
                        webView.goBack();
                    }
                    break;
                // A tap on the error view reloads, and goes through the delayed path when the
                // error is an interception.
                case ERROR_REFRESH:
                    SLog.v(AdPage.class.getSimpleName(), "errorRefreshBtn onClick");
                    shouldReload = false;
                    reload();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * With an intercept error on screen, the loading indicator is shown and the reload waits 2000
     * ms; otherwise a reload is queued at once. Either way, the reload itself runs in the handler
     * and is skipped when there is no web view.
     */
    private void reload() {
        if (errorView != null && errorView.isShown()
                && errorType == ERROR_TYPE_INTERCEPT) {
            if (null != titleBar &&
                    null != titleBar.getWebviewProcessCallBack()) {
                titleBar.getWebviewProcessCallBack().onProcess(WEBVIEW_STATUS.SHOW_LOADING_VIEW);
            }

            handler.sendEmptyMessageDelayed(MESSAGE_CLICK_ERROR, 2000);
        } else {
            handler.sendEmptyMessage(MESSAGE_REFRESH);
        }

    }

    /**
     * 打开AdPage时的动画。
     */
    private void animateIn() {
        // Slides from one full view height below its resting place up to it; fill-after keeps the
        // end position once the 200 ms have passed.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        this.startAnimation(animation);
    }

    private void finishClose() {
        // 从内存中把那些图片删除
        recycleImages();
        // userClosed must be set before dismiss, because without animation dismiss reaches
        // removeFromParent at once, and that method checks the flag.
        userClosed = true;
        dismiss();
    }

    /**
     * 关闭落地页，按需播放退出动画。
     */
    private void dismiss() {
        // Order: the listener hears "will close", the bridge is unregistered from login updates
        // and destroyed, and only then is the view removed.
        if (listener != null) {
            listener.onLandingViewWillClose();
        }
        if (adServiceHandler != null) {
            adServiceHandler.unregisterLoginStatusListener(jsBridge);
        }

        if (jsBridge != null) {
            jsBridge.destroy();
        }
        // With animation, removal waits for onAnimationEnd, so the view stays in the hierarchy for
        // the 200 ms slide-out and hasLandingView still returns true during it.
        if (animated) {
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(200);
            animation.setFillAfter(true);
            this.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeFromParent();
                }
            });
        } else {
            removeFromParent();
        }
    }

    public void close() {
        // Public close takes the same path as a user tap, so it also marks the close as
        // user-driven.
        finishClose();
    }

    /**
     * 判断adPage是否还在使用
     */
    public boolean hasLandingView() {
        SLog.d("AdPage", "hasLandingView " + !this.removed);
        // True from construction, since removed starts false, until removeFromParent runs.
        return !this.removed;
    }

    /**
     * 从父视图移除并释放资源。
     */
    final void removeFromParent() {
        if (!this.removed) {
            SLog.d("AdPage", "doRemove");
            this.removed = true;

            // Quality tracking is closed before the views are detached and destroyed.
            if (adQuality != null) {
                adQuality.onClose();
            }

            if (this.getParent() != null) {
                ((ViewGroup) this.getParent()).removeView(this);
            }

            // The web view is removed from the layout before destroy is called on it.
            removeView(webView);
            removeView(errorView);
            removeView(scrollView);

            if (webView != null) {
                webView.destroy();
            }
            // Sync is stopped only if loadUrl started it; anything it throws is ignored so the
            // rest of teardown still runs.
            if (cookieSyncEnabled) {
                try {
                    CookieSyncManager.getInstance().stopSync();
                } catch (Throwable t) {
                }
            }

            // The final "closed" event fires only for closes made through finishClose.
            if (listener != null && userClosed) {
                listener.onLandingViewClosed();
            }
        }
    }

    private void recycleImages() {
        // 遍历删除图片
        if (scrollView != null && scrollView.getChildCount() >= 1) {
            View childView = scrollView.getChildAt(0);
            if (childView instanceof ViewGroup && childView != errorView) {
                ViewGroup content = (ViewGroup) childView;
                int count = content.getChildCount();
                for (int i = 0; i < count; i++) {
                    childView = content.getChildAt(i);
                    if (childView instanceof ImageView) {
                        ImageView img = (ImageView) childView;
                        Object tag = img.getTag();
                        if (tag instanceof Bitmap) {
                            // The tag and image are cleared before recycle so no view is left
                            // drawing a recycled bitmap.
                            img.setTag(null);
                            img.setImageBitmap(null);
                            ((Bitmap) tag).recycle();
                        }
                    }
                }
            }
        }
    }

    private boolean isQqDomain(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            SLog.d("AdPage", "isQQDomain host: " + host);

            // Matches the domain itself or any subdomain: a host with a dot before the domain
            // passes, while one that only ends in the same letters without that dot does not.
            // Empty URLs and URLs without a host return false.
            if (host != null && (host.equals("qq.com") || host.endsWith(".qq.com"))) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void updateLoginCookie(String cookies) {
        // Runs only while currentUrl is on a matching host; otherwise cookies are left untouched.
        if (isQqDomain(currentUrl)) {
            if (!TextUtils.isEmpty(cookies)) {
                // Each pair gets a domain and root path appended, so "a=1; b=2" gives
                // "a=1;domain=…" and " b=2;domain=…", the leading space kept.
                String[] keyValues = cookies.split(";");
                for (String keyValue : keyValues) {
                    String domainCookie = keyValue + ";domain=.qq.com;path=/";
                    CookieManager.getInstance().setCookie(currentUrl,
                            domainCookie);
                }

            } else {
                // An empty cookie string removes all cookies, not just those of the matched
                // domain.
                CookieManager.getInstance().removeAllCookie();
            }
            // Needs the sync manager that loadUrl creates for matching hosts.
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void setObjectViewable(int uiNumber, boolean viewable) {
        SLog.d("AdPage", "mraid uiNumber:" + uiNumber + " viewable:" + viewable);
        // Only UI number 3 is acted on; other numbers are only logged.
        if (uiNumber == 3) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // When viewable, the web view resumes and rebuilds its drawing cache;
                    // otherwise it pauses and drops the cache, freeing drawing work while hidden.
                    if (viewable) {
                        if (webView != null) {
                            webView.onResume();
                            webView.buildDrawingCache();
                        }
                    } else {
                        if (webView != null) {
                            webView.onPause();
                            webView.destroyDrawingCache();
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getParams() {
        return "";
    }

    @Override
    public void viewMore(final String url) {
        if (webView != null) {
            // The load is posted to the web view's queue; nothing happens if no web view exists
            // yet.
            webView.post(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    @Override
    public Activity getActivity() {
        Activity activity = null;
        // Falls back to the root view's context when this view was built with a non-Activity
        // context; returns null if neither is an Activity.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            View root = getRootView();
            Context rootContext = root.getContext();
            if (rootContext instanceof Activity) {
                activity = (Activity) rootContext;
            }
        }
        return activity;
    }

    @Override
    public boolean handleIntentUri(String url) {

        return false;
    }

    @Override
    public void callbackShareStatus(ShareAction action, ShareType shareType) {

        // Only shareClicked is handled: a refresh entry reloads the page, and any other share type
        // is reported under reportId when one is set.
        switch (action) {
            case shareClicked:

                switch (shareType) {
                    case refresh:
                        reload();
                        break;
                    default:
                        if (!TextUtils.isEmpty(reportId)) {
                            ErrorReporter.report(reportId, "10233");
                        }
                        break;
                }
                break;
        }

    }

    /**
     * Tracks page titles for the title bar and turns page file-upload requests into a system
     * chooser started for result under AdLandingPageActivity.FILE_CHOOSER.
     */
    private class AdWebChromeClient extends AdJsChromeClient {
        private static final String AUDIO_MIME_TYPE = "audio/*";
        private static final String VIDEO_MIME_TYPE = "video/*";
        private static final String IMAGE_MIME_TYPE = "image/*";

        public AdWebChromeClient(AdJsBridge jsBridge) {
            super(jsBridge);

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The title is stored even without a title view, so the BACK handler can restore it
            // after an error view.
            pageTitle = title;
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        public void openFileChooser(ValueCallback<Uri> callback,
                                    String acceptType) {
            // Only one file request can be pending. While fileChooserCallback is set, later
            // requests are dropped and their callbacks are never invoked, until resetFileChooser
            // clears it. If the activity cannot be started, the slot is freed so the next request
            // can try again. This throws and frees the slot when context is not an Activity; the
            // callback then hears null, so the page's file input is answered.
            if (AdPage.this.fileChooserCallback == null) {
                AdPage.this.fileChooserCallback = callback;
                try {
                    // The chooser offers capture intents matching acceptType next to a plain
                    // content picker.
                    Intent intent = createDefaultOpenableIntent(acceptType);
                    ((Activity) AdPage.this.context).startActivityForResult(intent,
                            AdLandingPageActivity.FILE_CHOOSER);
                } catch (Throwable t) {
                    AdPage.this.fileChooserCallback = null;
                    callback.onReceiveValue(null);
                }
            }
        }

        public void openFileChooser(ValueCallback<Uri> callback) {
            // A request with no type accepts any file.
            openFileChooser(callback, "*/*");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> callback,
                                    String acceptType, String capture) {
            // The capture hint is ignored; only the accept type shapes the chooser.
            openFileChooser(callback, acceptType);
        }

        private Intent createDefaultOpenableIntent(String acceptType) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            if (TextUtils.isEmpty(acceptType)) {
                acceptType = "*/*";
            }
            i.setType(acceptType);

            Intent chooser = createChooserIntent(
                    createCaptureIntent(acceptType));
            // EXTRA_INTENT is the main content picker, and the capture intents appear as extra
            // choices in the chooser.
            chooser.putExtra(Intent.EXTRA_INTENT, i);
            return chooser;
        }

        private Intent createChooserIntent(Intent... intents) {
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
            return chooser;
        }

        private Intent createCameraIntent() {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final File externalDataDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // Without a public DCIM directory the camera intent carries no output file and
            // cameraImagePath is cleared.
            if (null != externalDataDir) {
                final File cameraDataDir = new File(externalDataDir.getAbsolutePath()
                        + File.separator + "browser-photos");
                cameraDataDir.mkdirs();
                // The path is "<DCIM>/browser-photos/<current millis>.jpg"; it is stored as soon
                // as the intent is built, even if the chooser then fails to start.
                cameraImagePath = cameraDataDir.getAbsolutePath()
                        + File.separator + System.currentTimeMillis()
                        + ".jpg";
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                        .fromFile(new File(cameraImagePath)));
            } else {
                cameraImagePath = null;
            }
            return cameraIntent;
        }

        private Intent[] createCaptureIntent(String acceptType) {
            if (acceptType.equals(IMAGE_MIME_TYPE)) {
                return new Intent[]{createCameraIntent()};
            } else if (acceptType.equals(VIDEO_MIME_TYPE)) {
                return new Intent[]{createCamcorderIntent()};
            } else if (acceptType.equals(AUDIO_MIME_TYPE)) {
                return new Intent[]{createSoundRecorderIntent()};
            } else {
                return new Intent[]{createCameraIntent(),
                        createCamcorderIntent(), createSoundRecorderIntent()};
            }
        }

        /**
         * Plain video capture intent with no output location.
         */
        private Intent createCamcorderIntent() {
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        /**
         * Plain sound recorder intent with no output location.
         */
        private Intent createSoundRecorderIntent() {
            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }
    }
}
