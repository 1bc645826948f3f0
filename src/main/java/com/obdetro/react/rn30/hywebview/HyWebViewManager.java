/*
 * Exposes HyWebView to React Native as RNXWebView. Each instance is a FrameLayout wrapping one
 * HyWebView, and every prop setter, command and bridge method reaches the web view as the
 * wrapper's child 0. Props configure settings and load content from the source map, and commands
 * drive navigation or open a URL in the system browser. The @ReactMethod calls resolve a view by
 * React tag to register handler names, run JavaScript or fire a stored callback. A WebViewConfig
 * hook customizes each new web view, and a small static LRU cache shared by all instances stores
 * location values under a lock.
 */
package com.obdetro.react.rn30.hywebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.rn30.react.common.MapBuilder;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.utils.OptionalRunnable;
import com.obdetro.react.views.hywebview.HyWebView;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.RNPlugin;
import com.obdetro.react.views.webview.WebViewConfig;
import com.obdetro.react.views.webview.events.TopJSRuntimeErrorEvent;
import com.obdetro.react.views.webview.events.TopProgressChangeEvent;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class HyWebViewManager extends SimpleViewManager<ViewGroup> {


    /**
     * 内部使用
     */
    static final String WMONITOR_TAG = "hywebview";

    public static final String REACT_CLASS = "RNXWebView";
    private static final String TAG = "HyWebViewManager";
    /**
     * cache location
     */
    private static LruCache<Object, Object> sLocationCache = new LruCache<>(5);
    private static final Object CACHE_LOCK = new Object();

    private static final String BLANK_URL = "about:blank";

    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTML_ENCODING = "UTF-8";
    private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";

    /**
     * Hook applied to each new web view in createViewInstance; the one-argument constructor
     * supplies a no-op.
     */
    private WebViewConfig mWebViewConfig;

    /**
     * Sends the event through the React context of the given web view, which must be a HyWebView
     * or the cast fails.
     */
    public static void dispatchEvent(WebView webView, Event event) {
        UIManagerAdapter.dispatchEvent(((HyWebView) webView).getReactContext(), event);
    }

    public HyWebViewManager(ReactApplicationContext reactContext) {
        this(reactContext, new WebViewConfig() {
            @Override
            public void configWebView(WebView webView) {
            }
        });
    }

    public HyWebViewManager(ReactApplicationContext reactContext, WebViewConfig webViewConfig) {
        super(reactContext);
        mWebViewConfig = webViewConfig;
    }


    @Override
    protected ViewGroup createViewInstance(ThemedReactContext reactContext) {
        // Must run before any WebView is created to take effect; it makes web views draw the whole
        // document rather than only the visible part, at some cost in speed and memory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        // The web view gets the application context, while the wrapper uses the themed one.
        final HyWebView webView = new HyWebView(reactContext.getReactApplicationContext());
        // React sets the view tag on the wrapper through setId; mirroring it keeps the inner web
        // view's id equal to that tag.
        FrameLayout frameLayout = new FrameLayout(reactContext) {
            @Override
            public void setId(int id) {
                super.setId(id);
                webView.setId(id);
            }
        };
        // Paired with removeLifecycleEventListener in onDropViewInstance.
        reactContext.addLifecycleEventListener(webView);
        mWebViewConfig.configWebView(webView);
        frameLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }

    @ReactProp(name = "saveOffset")
    public void saveOffset(ViewGroup group, boolean saveOffset) {
        // Child 0 is the HyWebView added as the only child in createViewInstance; every setter and
        // method below relies on this.
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        hyWebView.setSaveOffset(saveOffset);
    }

    @ReactProp(name = "javaScriptEnabled")
    public void setJavaScriptEnabled(ViewGroup group, boolean enabled) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        hyWebView.getSettings().setJavaScriptEnabled(enabled);
    }

    @ReactProp(name = "scalesPageToFit")
    public void setScalesPageToFit(ViewGroup group, boolean enabled) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        // true turns the wide viewport off, and false turns it on.
        hyWebView.getSettings().setUseWideViewPort(!enabled);
    }

    @ReactProp(name = "domStorageEnabled")
    public void setDomStorageEnabled(ViewGroup group, boolean enabled) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        hyWebView.getSettings().setDomStorageEnabled(enabled);
    }

    @ReactProp(name = "userAgent")
    public void setUserAgent(ViewGroup group, @Nullable String userAgent) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        // A null user agent leaves the current one in place.
        if (userAgent != null) {
            hyWebView.getSettings().setUserAgentString(userAgent);
        }
    }

    @ReactProp(name = "mediaPlaybackRequiresUserAction")
    public void setMediaPlaybackRequiresUserAction(ViewGroup group, boolean requires) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        hyWebView.getSettings().setMediaPlaybackRequiresUserGesture(requires);
    }

    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(ViewGroup group, @Nullable String injectedJavaScript) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        hyWebView.setInjectedJavaScript(injectedJavaScript);
    }


    @ReactProp(name = "source")
    public void setSource(ViewGroup group, @Nullable ReadableMap source) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        // html takes precedence over uri when both are present; a null source, or one with neither
        // key, loads about:blank.
        if (source != null) {
            if (source.hasKey("html")) {
                String html = source.getString("html");
                if (source.hasKey("baseUrl")) {
                    // With baseUrl, relative links in the HTML resolve against it; the history URL
                    // is null.
                    hyWebView.loadDataWithBaseURL(
                            source.getString("baseUrl"), html, HTML_MIME_TYPE, HTML_ENCODING, null);
                } else {
                    hyWebView.loadData(html, HTML_MIME_TYPE, HTML_ENCODING);
                }
                return;
            }
            if (source.hasKey("uri")) {
                String url = source.getString("uri");
                // Only the exact, case-sensitive method string POST takes this branch, and headers
                // are not sent with a POST.
                if (source.hasKey("method") &&
                        source.getString("method").equals(HTTP_METHOD_POST)) {
                    byte[] postData = null;
                    if (source.hasKey("body")) {
                        String body = source.getString("body");
                        try {
                            // Java guarantees UTF-8 support, so the fallback to the platform
                            // charset is not expected to run.
                            postData = body.getBytes(HTML_ENCODING);
                        } catch (UnsupportedEncodingException e) {
                            postData = body.getBytes();
                        }
                    }
                    // Without a body, an empty array is posted.
                    if (postData == null) {
                        postData = new byte[0];
                    }

                    hyWebView.postUrl(url, postData);
                    return;
                }

                // Each header value is read as a string; for example, headers {Accept:
                // "text/html"} become one map entry passed to loadUrl.
                HashMap<String, String> headerMap = new HashMap<>();
                if (source.hasKey("headers")) {
                    ReadableMap headers = source.getMap("headers");
                    ReadableMapKeySetIterator iter = headers.keySetIterator();
                    while (iter.hasNextKey()) {
                        String key = iter.nextKey();
                        headerMap.put(key, headers.getString(key));
                    }
                }

                hyWebView.loadUrl(url, headerMap);
                return;
            }
        }
        hyWebView.loadUrl(BLANK_URL);
    }

    @ReactProp(name = "registerHandlerNames")
    public void setRegisterHandlerNames(ViewGroup group, ReadableArray registerHandlerNames) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        // A duplicate name is logged and skipped, and the remaining names are still registered.
        for (int i = 0; i < registerHandlerNames.size(); i++) {
            String name = registerHandlerNames.getString(i);
            try {
                hyWebView.addPlugin(name, RNPlugin.class);
            } catch (DuplicatedHandlerNameException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // topReceiveTitle bubbles, so JS can listen with onReceiveTitle or, in the capture phase,
        // with onReceiveTitleCapture.
        return MapBuilder.<String, Object>builder().put(
                "topReceiveTitle",
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onReceiveTitle", "captured", "onReceiveTitleCapture")))
                .build();
    }

    /**
     * The events HyWebView sends beside the loading ones, which React Native knows already.
     */
    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>of(
                TopProgressChangeEvent.NAME, MapBuilder.of("registrationName", "onProgressChange"),
                TopJSRuntimeErrorEvent.EVENT_NAME, MapBuilder.of("registrationName", "onJSRuntimeError"));
    }

    /**
     * These ids must match the values in getCommandsMap, which is how JS command names reach
     * receiveCommand.
     */
    public static final int COMMAND_GO_BACK = 1;
    public static final int COMMAND_GO_FORWARD = 2;
    public static final int COMMAND_RELOAD = 3;
    public static final int COMMAND_STOP_LOADING = 4;
    public static final int COMMAND_OPEN_IN_SYSTEM_BROWSER = 5;

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "goBack", COMMAND_GO_BACK,
                "goForward", COMMAND_GO_FORWARD,
                "reload", COMMAND_RELOAD,
                "stopLoading", COMMAND_STOP_LOADING,
                "openUrlInSystemBrowser", COMMAND_OPEN_IN_SYSTEM_BROWSER);
    }

    @Override
    public void receiveCommand(ViewGroup group, int commandId, @Nullable ReadableArray args) {
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        // Ids not listed here are ignored.
        switch (commandId) {
            case COMMAND_GO_BACK:
                hyWebView.goBack();
                break;
            case COMMAND_GO_FORWARD:
                hyWebView.goForward();
                break;
            case COMMAND_RELOAD:
                hyWebView.reload();
                break;
            case COMMAND_STOP_LOADING:
                hyWebView.stopLoading();
                break;
            case COMMAND_OPEN_IN_SYSTEM_BROWSER:
                // Passes the application context, which is why loadURLInBuildInBrowser adds
                // FLAG_ACTIVITY_NEW_TASK; args[0] holds the URL.
                loadURLInBuildInBrowser(hyWebView.getContext().getApplicationContext(), args.getString(0));
                break;
        }
    }

    /**
     * Opens the url in the system browser, prefixing "http://" when no http(s) scheme is given.
     *
     * @param context context used to start the browser activity
     * @param url     The url to be opened.
     */
    private void loadURLInBuildInBrowser(Context context, String url) {
        url = (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no browser installed, the user sees a toast and the error is logged instead of
            // the exception propagating.
            ShadowToast.show(Toast.makeText(context,
                    "No application can handle this request."
                            + " Please install a web browser", Toast.LENGTH_LONG));
            Log.e("ReactWebViewManager", e.getMessage(), e);
        }
    }

    public static void updateLocationCache(Object key, Object value) {
        // Every read and write of the shared cache is serialized on CACHE_LOCK.
        synchronized (CACHE_LOCK) {
            sLocationCache.put(key, value);
        }
    }

    public static Object getLocationCache(Object key) {
        synchronized (CACHE_LOCK) {
            return sLocationCache.get(key);
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Left empty, so no event emitters are attached when views are added.
     */
    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, ViewGroup view) {

    }

    @Override
    public void onDropViewInstance(ViewGroup group) {
        super.onDropViewInstance(group);
        HyWebView hyWebView = (HyWebView) group.getChildAt(0);
        // The listener is removed before destroy so no lifecycle callback reaches a destroyed web
        // view.
        hyWebView.getReactContext().removeLifecycleEventListener(hyWebView);
        hyWebView.cleanupCallbacksAndDestroy();
    }


    @ReactMethod
    public void registerHandlerName(int reactTag, final String handlerName, final Promise promise) {
        // Resolves the view for reactTag, then registers handlerName; the promise resolves true,
        // or rejects with code 1 if the name is already taken.
        UIManagerAdapter.resolveViewUI(getReactApplicationContext(), reactTag, new UIManagerAdapter.ResolveViewAdapter<ViewGroup>() {
            @Override
            public void onResolveView(ViewGroup view) {
                try {
                    ((HyWebView) view.getChildAt(0)).addPlugin(handlerName, RNPlugin.class);
                    promise.resolve(true);
                } catch (DuplicatedHandlerNameException e) {
                    Log.e(TAG, e.getMessage(), e);
                    promise.reject("1", "重复注册");
                }
            }
        });

    }

    /**
     * 执行js 代码
     */
    @ReactMethod
    public void evaluateJSCode(int reactTag, final String jsCode, final Promise promise) {
        UIManagerAdapter.resolveViewUI(getReactApplicationContext(), reactTag, new UIManagerAdapter.ResolveViewAdapter<ViewGroup>() {
            @Override
            public void onResolveView(ViewGroup view) {
                final HyWebView hyWebView = (HyWebView) view.getChildAt(0);
                // The script is loaded as a javascript: URL on the UI queue thread; the promise
                // resolves true right after posting, before the script runs, and carries no script
                // result.
                getReactApplicationContext().runOnUiQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        hyWebView.loadUrl("javascript:" + jsCode);
                    }
                });
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void callback(int reactTag, final String callbackId, final @Nullable ReadableMap data) {
        UIManagerAdapter.resolveViewUI(getReactApplicationContext(), reactTag, new UIManagerAdapter.ResolveViewAdapter<ViewGroup>() {
            @Override
            public void onResolveView(ViewGroup view) {
                HyWebView webView = (HyWebView) view.getChildAt(0);
                // Takes the action stored under callbackId from the web view and runs it with
                // data; an unknown id is only logged.
                OptionalRunnable action = webView.removeCallback(callbackId);
                if (action != null) {
                    action.run(data);
                } else {
                    Log.e(TAG, "Cannot find callback for callbackId " + callbackId);
                }
            }
        });
    }
}
