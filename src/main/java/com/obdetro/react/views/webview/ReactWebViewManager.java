/*
 * Builds and drives the web view component. createViewInstance gets a web view from the
 * overridable newWebView, turns on JavaScript and pinch zoom with hidden zoom buttons, installs a
 * loading client and then applies the supplied config. Props write to the view's settings or load
 * content. Injected scripts are kept per view in a weak map, which the loading client reads after
 * each page finishes and onDropViewInstance clears. The loading client turns page start, finish
 * and error callbacks into React events via UIManagerAdapter; a failure flag decides whether a
 * finish is reported.
 */
package com.obdetro.react.views.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.views.webview.events.TopLoadingErrorEvent;
import com.obdetro.react.views.webview.events.TopLoadingFinishEvent;
import com.obdetro.react.views.webview.events.TopLoadingStartEvent;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * React Native's WebView component (RCTWebView) on Android's WebView. Props: source {uri, method,
 * body, headers | html, baseUrl}, javaScriptEnabled, domStorageEnabled, scalesPageToFit,
 * userAgent, mediaPlaybackRequiresUserAction, injectedJavaScript (run after each page loads).
 * Events: onLoadingStart, onLoadingFinish, onLoadingError. Commands: goBack, goForward, reload,
 * stopLoading.
 */
public class ReactWebViewManager extends SimpleViewManager<WebView> {

    public static final String REACT_CLASS = "RCTWebView";

    /**
     * Loaded when source is null or has neither html nor uri.
     */
    private static final String BLANK_URL = "about:blank";
    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTML_ENCODING = "UTF-8";
    private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";

    /**
     * Ids that getCommandsMap gives JS for each command name and that receiveCommand switches on.
     */
    public static final int COMMAND_GO_BACK = 1;
    public static final int COMMAND_GO_FORWARD = 2;
    public static final int COMMAND_RELOAD = 3;
    public static final int COMMAND_STOP_LOADING = 4;

    private final WebViewConfig mWebViewConfig;
    /**
     * Weak keys do not keep a web view alive just because it has a script here.
     */
    private final Map<WebView, String> mInjectedJavaScript = new WeakHashMap<>();

    public ReactWebViewManager() {
        // The default config leaves the view as createViewInstance set it.
        this(new WebViewConfig() {
            @Override
            public void configWebView(WebView webView) {
            }
        });
    }

    public ReactWebViewManager(WebViewConfig webViewConfig) {
        mWebViewConfig = webViewConfig;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * The web view this manager shows; a subclass may show another kind.
     */
    protected WebView newWebView(ThemedReactContext reactContext) {
        return new WebView(reactContext);
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        WebView webView = newWebView(reactContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Each view gets its own client, so the failure flag is kept per view.
        webView.setWebViewClient(new LoadingClient());
        // Runs last, so the config sees and may change the defaults set above.
        mWebViewConfig.configWebView(webView);
        return webView;
    }

    @ReactProp(name = "javaScriptEnabled")
    public void setJavaScriptEnabled(WebView view, boolean enabled) {
        view.getSettings().setJavaScriptEnabled(enabled);
    }

    @ReactProp(name = "domStorageEnabled")
    public void setDomStorageEnabled(WebView view, boolean enabled) {
        view.getSettings().setDomStorageEnabled(enabled);
    }

    @ReactProp(name = "scalesPageToFit")
    public void setScalesPageToFit(WebView view, boolean enabled) {
        // As in the hybrid web view: scalesPageToFit=true turns off the wide viewport.
        view.getSettings().setUseWideViewPort(!enabled);
    }

    @ReactProp(name = "userAgent")
    public void setUserAgent(WebView view, @Nullable String userAgent) {
        // A null user agent leaves the current string, so clearing the prop does not restore an
        // earlier value.
        if (userAgent != null) {
            view.getSettings().setUserAgentString(userAgent);
        }
    }

    @ReactProp(name = "mediaPlaybackRequiresUserAction")
    public void setMediaPlaybackRequiresUserAction(WebView view, boolean requires) {
        view.getSettings().setMediaPlaybackRequiresUserGesture(requires);
    }

    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(WebView view, @Nullable String injectedJavaScript) {
        // Only stored; it runs at the next page finish, not on the page already shown. A null or
        // empty value means nothing is injected.
        mInjectedJavaScript.put(view, injectedJavaScript);
    }

    /**
     * html first, then uri (posted when method is "POST"), else the blank page.
     */
    @ReactProp(name = "source")
    public void setSource(WebView view, @Nullable ReadableMap source) {
        if (source != null && source.hasKey("html")) {
            String html = source.getString("html");
            // With baseUrl, relative links in the html resolve against it; without it, loadData is
            // used.
            if (source.hasKey("baseUrl")) {
                view.loadDataWithBaseURL(source.getString("baseUrl"), html, HTML_MIME_TYPE, HTML_ENCODING, null);
            } else {
                view.loadData(html, HTML_MIME_TYPE, HTML_ENCODING);
            }
            return;
        }
        if (source != null && source.hasKey("uri")) {
            String url = source.getString("uri");
            // Only the exact string "POST" posts; any other method, "post" included, loads with
            // the headers below.
            if (source.hasKey("method") && HTTP_METHOD_POST.equals(source.getString("method"))) {
                // postUrl takes no headers, so a POST sends only the body as UTF-8 bytes; a
                // missing body sends zero bytes.
                String body = source.hasKey("body") ? source.getString("body") : "";
                view.postUrl(url, body.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> headerMap = new HashMap<>();
            if (source.hasKey("headers")) {
                ReadableMap headers = source.getMap("headers");
                // Each header value is read as a string.
                ReadableMapKeySetIterator iter = headers.keySetIterator();
                while (iter.hasNextKey()) {
                    String key = iter.nextKey();
                    headerMap.put(key, headers.getString(key));
                }
            }
            view.loadUrl(url, headerMap);
            return;
        }
        view.loadUrl(BLANK_URL);
    }

    @Override
    public @Nullable Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "goBack", COMMAND_GO_BACK,
                "goForward", COMMAND_GO_FORWARD,
                "reload", COMMAND_RELOAD,
                "stopLoading", COMMAND_STOP_LOADING);
    }

    @Override
    public void receiveCommand(WebView view, int commandId, @Nullable ReadableArray args) {
        // Unknown ids match no case and do nothing.
        switch (commandId) {
            case COMMAND_GO_BACK:
                view.goBack();
                break;
            case COMMAND_GO_FORWARD:
                view.goForward();
                break;
            case COMMAND_RELOAD:
                view.reload();
                break;
            case COMMAND_STOP_LOADING:
                view.stopLoading();
                break;
        }
    }

    @Override
    public void onDropViewInstance(WebView view) {
        super.onDropViewInstance(view);
        // The script entry is dropped and the view destroyed, so the view must not be used after
        // this.
        mInjectedJavaScript.remove(view);
        view.destroy();
    }

    private static void dispatchEvent(WebView view, Event event) {
        // Requires the view's context to be a ReactContext, as it is for views made from a
        // ThemedReactContext.
        UIManagerAdapter.dispatchEvent((ReactContext) view.getContext(), event);
    }

    /**
     * Sends the loading events; links that are not web pages go to the app that handles them.
     */
    private class LoadingClient extends WebViewClient {
        private boolean mLastLoadFailed = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http, https and about: URLs stay in the web view; any other scheme, for example
            // tel:, is offered to an activity.
            if (URLUtil.isNetworkUrl(url) || URLUtil.isAboutUrl(url)) {
                return false;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Needed because the view's context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                // No app takes this link: it is dropped.
            }
            // Returning true stops the web view from loading the URL itself, whether or not an app
            // took it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new load clears the flag, so a retried load that succeeds reports its finish
            // again.
            mLastLoadFailed = false;
            dispatchEvent(view, new TopLoadingStartEvent(view.getId(), createWebViewEvent(view, url)));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After an error this finish is skipped, because onReceivedError has already sent one.
            if (!mLastLoadFailed) {
                String script = mInjectedJavaScript.get(view);
                // The script runs only with JavaScript on and a non-empty script. Wrapping it in a
                // function keeps its var declarations out of the page's global scope.
                if (view.getSettings().getJavaScriptEnabled() && !TextUtils.isEmpty(script)) {
                    view.loadUrl("javascript:(function() {\n" + script + ";\n})();");
                }
                dispatchEvent(view, new TopLoadingFinishEvent(view.getId(), createWebViewEvent(view, url)));
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Set before the maps are built, so their loading field is false. Finish is sent
            // before error, so JS sees loading end first.
            mLastLoadFailed = true;
            dispatchEvent(view, new TopLoadingFinishEvent(view.getId(), createWebViewEvent(view, failingUrl)));
            WritableMap eventData = createWebViewEvent(view, failingUrl);
            // code is the error code the web view passed to onReceivedError.
            eventData.putDouble("code", errorCode);
            eventData.putString("description", description);
            dispatchEvent(view, new TopLoadingErrorEvent(view.getId(), eventData));
        }

        private WritableMap createWebViewEvent(WebView webView, String url) {
            WritableMap event = Arguments.createMap();
            event.putDouble("target", webView.getId());
            event.putString("url", url);
            // True only with no error and progress below 100; for example, progress 60 gives true
            // and 100 gives false.
            event.putBoolean("loading", !mLastLoadFailed && webView.getProgress() != 100);
            String title = webView.getTitle();
            event.putString("title", TextUtils.isEmpty(title) || url.contains(title) ? "" : title);
            event.putBoolean("canGoBack", webView.canGoBack());
            event.putBoolean("canGoForward", webView.canGoForward());
            return event;
        }
    }
}
