/*
 * Callback contract for Tencent X5 WebViews: one call passes a view with its URL, another removes
 * a view.
 */
package com.obdetro.react.views.x5webview;

import com.tencent.smtt.sdk.WebView;

public interface X5WebViewRequestCallback {

    /**
     * @param url http://xxx.xxx.xxx.xxx<br>
     * 可拆分为scheme:http, origin:xxx.xxx.xxx.xxx
     */
    void callback(WebView webView, String url);

    void removeWebView(WebView webView);
}
