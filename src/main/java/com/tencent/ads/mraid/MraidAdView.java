package com.tencent.ads.mraid;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.ads.js.AdJsBridge;
import com.tencent.ads.js.AdJsChromeClient;
import com.tencent.ads.js.AdJsWebViewClient;
import com.tencent.ads.plugin.RichMediaAdView;
import com.tencent.ads.view.AdWebView;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener;

/**
 * Shows a rich media (H5) ad's page with the JS bridge, as a landing page does; the page's calls
 * (its params, user key, clicks) go to the ad view that hosts it, which hears when the page loaded.
 */
public class MraidAdView extends FrameLayout implements AdJsBridge.Handler {
	private final AdWebView webView;
	private final AdJsBridge bridge;
	private RichMediaAdView host;

	public MraidAdView(Context context, RichMediaAdView host, AdServiceHandler handler) {
		super(context);
		this.host = host;
		webView = new AdWebView(context, true);
		// The bridge is named "mraid", and this view answers the page's calls.
		bridge = new AdJsBridge("mraid", false, this, handler);
		webView.setWebViewClient(new AdJsWebViewClient(bridge) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The host is read when the page finishes loading. Once setRichMediaAdView(null)
				// has detached it, loads are no longer heard.
				if (MraidAdView.this.host != null) {
					MraidAdView.this.host.onRichMediaPageLoaded(true);
				}
			}
		});
		// The same bridge serves both clients, so the prompt calls and the injected scripts share
		// its state.
		webView.setJsWebChromeClient(bridge, new AdJsChromeClient(bridge));
		addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void loadRichAdUrl(String url) {
		webView.loadUrl(url);
	}

	/** The ad view that hears the page; null detaches the page from it. */
	public void setRichMediaAdView(RichMediaAdView host) {
		this.host = host;
	}

	public void onNetworkStatusChange(String status) {
		bridge.firePropertyEvent("networkStatus", status);
	}

	/**
	 * The bridge goes first, then the WebView is taken off this layout before it is destroyed. A
	 * WebView is removed from its parent before destroy.
	 */
	public void destroy() {
		bridge.destroy();
		removeView(webView);
		webView.destroy();
	}

	@Override
	public boolean handleIntentUri(String url) {
		// This view never handles an intent uri itself.
		return false;
	}

	@Override
	public void viewMore(String url) {
		if (host != null) {
			host.viewMore(url);
		}
	}

	@Override
	public String getParams() {
		// Without a host the page gets "", not null.
		return host == null ? "" : host.getParams();
	}

	@Override
	public void setObjectViewable(int viewableId, boolean viewable) {
		if (host != null) {
			host.setObjectViewable(viewableId, viewable);
		}
	}

	@Override
	public String getUserKey() {
		return host == null ? "" : host.getUserKey();
	}

	@Override
	public Activity getActivity() {
		// This is null when the view was made with a context that is not an Activity.
		return getContext() instanceof Activity ? (Activity) getContext() : null;
	}

	@Override
	public void callbackShareStatus(AdServiceListener.ShareAction status, AdServiceListener.ShareType type) {
	}

	@Override
	public void updateLoginCookie(String cookie) {
	}
}
