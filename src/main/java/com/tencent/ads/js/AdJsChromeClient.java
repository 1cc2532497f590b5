package com.tencent.ads.js;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Takes the page's bridge calls, which come as prompt(json), to the bridge and answers them. */
public class AdJsChromeClient extends WebChromeClient {
	private final AdJsBridge bridge;

	public AdJsChromeClient(AdJsBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// Without a bridge, the prompt is handled the default way.
		if (bridge == null) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		// What the bridge answers becomes the return value of prompt() in the page. Returning true
		// means no dialog is shown.
		result.confirm(bridge.invokeJavascriptInterface(message));
		return true;
	}

	/** A page asks for a file; the subclass that can pick one takes it. */
	public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
	}
}
