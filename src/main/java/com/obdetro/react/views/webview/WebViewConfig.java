/*
 * Declares a single callback that applies configuration to a WebView.
 */
package com.obdetro.react.views.webview;

import android.webkit.WebView;

public interface WebViewConfig {
    public void configWebView(WebView webView);
}
