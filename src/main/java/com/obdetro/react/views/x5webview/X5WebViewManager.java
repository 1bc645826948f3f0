package com.obdetro.react.views.x5webview;

import android.webkit.WebView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.obdetro.react.views.webview.ReactWebViewManager;

/**
 * The web view component on Tencent's X5 web view (RCTX5WebView), with the props, events and
 * commands of RCTWebView.
 */
public class X5WebViewManager extends ReactWebViewManager {

    /**
     * A separate name lets this component stand beside RCTWebView.
     */
    public static final String REACT_CLASS = "RCTX5WebView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected WebView newWebView(ThemedReactContext reactContext) {
        // Only the view class differs. createViewInstance gives it the same settings, client and
        // config.
        return new com.tencent.smtt.sdk.WebView(reactContext);
    }
}
