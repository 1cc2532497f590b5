package com.tencent.ads.js;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

/**
 * Serves the bridge's scripts to the page (its mraid.js and recorded audio), and tells the page
 * its app context and that the bridge is ready once the page has loaded the script.
 */
public class AdJsWebViewClient extends WebViewClient {
	private final AdJsBridge bridge;

	public AdJsWebViewClient(AdJsBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// The bridge gives a stream only for its own scripts. For any other url it gives null, and
		// the WebView loads the url itself.
		InputStream script = bridge == null ? null : bridge.handleInterceptRequest(url);
		if (script != null) {
			return new WebResourceResponse("text/javascript", "UTF-8", script);
		}
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Both events fire only once the page has loaded the mraid script. The page hears its app
		// context before it hears ready.
		if (bridge != null && bridge.isMraidReady()) {
			bridge.fireSetAppContext(view.getContext());
			bridge.fireReadyEvent();
		}
	}
}
