package com.tencent.ads.view;

import android.content.Context;
import android.webkit.WebView;

import com.tencent.ads.js.AdJsBridge;
import com.tencent.ads.js.AdJsChromeClient;

/** The landing page's WebView: JavaScript on, and driven by the page's JS bridge. */
public class AdWebView extends WebView {

    /**
     * @param enableScripts whether the page's JavaScript runs (the bridge needs it)
     */
    public AdWebView(Context context, boolean enableScripts) {
        super(context);
        // When false, the scripts the bridge injects as "javascript:" urls do not run.
        getSettings().setJavaScriptEnabled(enableScripts);
    }

    public void setJsWebChromeClient(AdJsBridge bridge, AdJsChromeClient client) {
        setWebChromeClient(client);
        if (bridge != null) {
            // The bridge gets this view to run its scripts on. A null bridge leaves only the
            // chrome client.
            bridge.setWebView(this);
        }
    }

    /** Runs the script in the page, on the UI thread. */
    public void injectJavaScript(final String js) {
        // Posted to the view's queue, so scripts run on the UI thread in the order they were
        // given.
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + js);
            }
        });
    }
}
