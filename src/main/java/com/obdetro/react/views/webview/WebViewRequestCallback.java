/*
 * Declares callbacks that receive a WebView with a URL, and a WebView to remove.
 */
package com.obdetro.react.views.webview;

import android.webkit.WebView;

public interface WebViewRequestCallback {
    public void callback(WebView view, String url);
    public void removeWebView(WebView view);
}
