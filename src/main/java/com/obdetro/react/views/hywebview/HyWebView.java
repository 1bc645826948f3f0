/*
 * Hosts web pages inside a React Native view: it configures the WebView, reports load, progress,
 * title and error events to React, and runs a JavaScript bridge between page scripts and native
 * plugins. JsInjector injects the bridge script only into pages whose host passes a whitelist,
 * driven in order by onPageStarted (start), onProgressChanged (progress) and onPageFinished
 * (finish). Page messages arrive either through prompt() calls routed by onJsPrompt or through the
 * registered JavascriptInterface objects, and reach the Bridge only once the injector trusts the
 * page. The whitelist is one mutable list per ReactApplicationContext, shared by every view of
 * that context, so setWhiteList affects views that already exist. The client also handles client
 * certificates, SHA-256 pinning on SSL errors, non-network URL schemes, JS dialogs, file choosers
 * and scroll restoration, and cleanupCallbacksAndDestroy tears all of this down.
 */
package com.obdetro.react.views.hywebview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.obdetro.react.utils.OptionalRunnable;
import com.obdetro.react.views.hywebview.bridge.Bridge;
import com.obdetro.react.views.hywebview.bridge.IBridge;
import com.obdetro.react.views.hywebview.helper.ImageChooserHelper;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.PluginManager;
import com.obdetro.react.views.webview.WebviewDownloadManager;
import com.obdetro.react.views.webview.events.TopJSRuntimeErrorEvent;
import com.obdetro.react.views.webview.events.TopLoadingErrorEvent;
import com.obdetro.react.views.webview.events.TopLoadingFinishEvent;
import com.obdetro.react.views.webview.events.TopLoadingStartEvent;
import com.obdetro.react.views.webview.events.TopProgressChangeEvent;
import com.obdetro.react.views.webview.events.TopReceiveTitleEvent;
import com.obdetro.reswizard.webview.ReswizardWebViewClient;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.config.ConfigCenterProvider;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.network.ClientAuthenticationSocketFactory;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtils;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Of the React lifecycle callbacks, only host destroy does work; resume and pause are empty.
 */
public class HyWebView extends WebView implements LifecycleEventListener {
    private static final String TAG = "HyWebView";

    /**
     * 每个 ReactApplicationContext 对应的 host 白名单
     */
    private static final Map<ReactApplicationContext, List<String>> sWhiteListMap = new HashMap<>();
    private static final String[] DEFAULT_CERTIFICATE_SHA_256 = new String[]{
            "e8203c1418d23fcfd1b6958118fce056467ef003cf11f8a86d1bec85b8ad9839",
            "e9abfdca64dc0924ae5003a9052b45b27f5eddd356f3f7ed93e411bf6cb39a13",
            "086439592ffe1d168029e413542b5a612ec1456074808a3dae7bf18c4445a1f9",
            "95fa245009afc4fa23139ce034995d8462a94ec11f5c8ebc39ab2014d436d412"
    };

    /**
     * When true, the vertical scroll offset is stored on detach under the page's host plus path,
     * and restored by onPageFinished when a page with the same host and path finishes.
     */
    private boolean mSaveOffset = false;

    /**
     * Used as the key into the whitelist map and as the target of the JS runtime error events.
     */
    private ReactApplicationContext reactContext;

    /**
     * Read once from the app assets in initBridge; if reading fails, the error is logged and the
     * injected scripts carry no bridge code.
     */
    private static final String BRIDGE_JS_FILE_NAME = "android-bridge@19f17717dcabe6dfbdf0b81064c0dddd.js";
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes for the offline application cache.
     */
    private static final int APP_CACHE_MAX_SIZE = 8 * 1024 * 1024;

    /**
     * Holds the first URL starting with "http" that is passed to loadUrl or postUrl; once set,
     * later loads never replace it.
     */
    private String mUrl;

    private ImageChooserHelper imageChooserHelper;

    /**
     * Run by callInjectedJavaScript after each page finishes without a load error.
     */
    @Nullable
    private String mInjectedJS;

    // JsInjector injects bridge into page's window that we can send event from webview to j/s.  eg:RN
    private JsInjector mJsInjector;

    /**
     * Read by both client classes and by ExposedJsApi; it is null only until initBridge has run in
     * the constructor.
     */
    public JsInjector getJsInjector() {
        return mJsInjector;
    }

    /**
     * Holds the native handlers; addPlugin registers into it and cleanupCallbacksAndDestroy
     * destroys it.
     */
    private PluginManager mPluginManager;
    /**
     * Receives every trusted message from the page and dispatches it through the plugin manager.
     */
    private IBridge mBridge;

    /**
     * reactContext must be assigned before initBridge, because initBridge reads it through
     * getReactContext to fetch the whitelist for this context.
     */
    public HyWebView(ReactApplicationContext context) {
        super(context);

        reactContext = context;
        imageChooserHelper = new ImageChooserHelper();
        // Registers the helper for activity results so that file chooser picks can be handed back
        // to the page.
        imageChooserHelper.addActivityResult(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies can only be allowed per WebView from Lollipop onward, so older
        // devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
        CookieManager.setAcceptFileSchemeCookies(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        getSettings().setUseWideViewPort(true);
        getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setSavePassword(false);
        getSettings().setSupportZoom(true);

        //enable offline cache
        getSettings().setAppCacheMaxSize(APP_CACHE_MAX_SIZE);
        getSettings().setAllowFileAccess(true);
        getSettings().setAppCacheEnabled(true);
        // Below API 19 the database path is set explicitly under the app's files directory.
        if (Build.VERSION.SDK_INT < 19) {
            getSettings().setDatabasePath(getContext().getFilesDir().getPath() + "/databases/");
        }
        // getContext() and context are the same object here, so the null check guards the path
        // that is read.
        if (getContext().getCacheDir() != null) {
            String appCachePath = context.getCacheDir().getAbsolutePath();
            getSettings().setAppCachePath(appCachePath);
        }

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setGeolocationEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        getSettings().setJavaScriptEnabled(true);
        String ua = getSettings().getUserAgentString();
        // Appends the pid and vid to the default user agent, giving for example "<default UA>
        // GarronixPid/<pid> GarronixVid/<vid>", so pages can detect the host app.
        getSettings().setUserAgentString(ua + " GarronixPid/" + GlobalEnv.getPid() + " GarronixVid/" + GlobalEnv.getVid());
        // Both clients are set before initBridge, so the first page load is already observed by
        // the injector callbacks.
        setWebViewClient(new HyWebViewClient());
        setWebChromeClient(new HyWebChromeClient());

        // Creates the callback map, the plugin manager, the bridge, the JS interfaces and the
        // injector; registerCallback and addPlugin need this to have run.
        initBridge();

        // Outside production builds, remote debugging is enabled on API 19 and above; older
        // devices only get a toast saying debugging is not supported.
        if (!GlobalEnv.isProduct()) {
            if (Build.VERSION.SDK_INT >= 19) {
                setWebContentsDebuggingEnabled(true);
            } else {
                ShadowToast.show(Toast.makeText(getContext(), "Lower than Android 4.4\nWebView do NOT support debug in chrome!!!", Toast.LENGTH_LONG));
            }
        }
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Every download is handed to the shared download manager; the view does nothing
                // further whether or not it handled it.
                if (WebviewDownloadManager.inst().onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)) {
                    return;
                }
            }
        });
        // Ensures the whitelist for this context exists; initBridge has already created it, so
        // this returns the same list instance.
        getOrCreateDefaultWhiteList(context);
    }


    /**
     * Script that adds a window error listener forwarding the error name, stack and message to
     * GarronixRNXBridge._js2android, whose override in initBridge turns them into a
     * TopJSRuntimeErrorEvent. The function returns true.
     */
    private static final String EXPOSE_ERROR = "(function () {" +
            "window.addEventListener('error', function (err) {" +
            "window.GarronixRNXBridge && window.GarronixRNXBridge._js2android(JSON.stringify({ " +
            "name: err.error.name, " +
            "stack: err.error.stack, " +
            "message: err.error.message, " +
            "}));" +
            "});" +
            "return true;" +
            "}())";

    /**
     * Run on pages whose host fails the whitelist: it deletes the bridge globals a page could
     * probe for, yet still installs the same error listener, so runtime errors are reported from
     * every page.
     */
    public static final String NON_GARRONIX_REMOVE_SCRIPT = ";" +
            "delete window.WebViewJavascriptBridge," +
            "delete window.RNXWebViewHybrid," +
            "delete window.__WebViewJavascriptBridgeReady__;" +
            "(function () {" +
            "window.addEventListener('error', function (err) {" +
            "window.GarronixRNXBridge && window.GarronixRNXBridge._js2android(JSON.stringify({ " +
            "name: err.error.name, " +
            "stack: err.error.stack, " +
            "message: err.error.message, " +
            "}));" +
            "});" +
            "return true;" +
            "}())";

    /**
     * Per-page injection state machine: INIT (not whitelisted or not started) → START (whitelisted
     * page started) → INJECTING (script sent) → FINISH (page finished while injecting) → READY. It
     * is re-armed by start for each page.
     */
    private static class JsInjector {
        private static final String IN_HYBRID = "RNXWebViewHybrid";
        private static final String READY_NAME = "__WebViewJavascriptBridgeReady__";
        private static final String JS_READY_PROTOCOL = "__jsbridgeready__";
        private static final String JS_URL = "location.href.match(/(\\S+?)(\\?|#|$)/)[1]";

        /**
         * The numeric order is relied on: mStatus > INIT means trusted, and mStatus > FINISH means
         * READY, which freezes the machine.
         */
        private final int INIT = 0;
        private final int START = 1;
        private final int INJECTING = 2;
        private final int FINISH = 3;
        private final int READY = 4;

        private final boolean SDK_19_FLG = Build.VERSION.SDK_INT >= 19;

        private String mBridgeJs;
        private IBridge mBridge;

        private int mStatus = INIT;
        private String mCurURL;

        private HyWebView mWebView;

        private List<String> mWhiteList;

        public JsInjector(IBridge bridge, String BridgeJs, HyWebView webView, List<String> whiteList) {
            mBridge = bridge;
            mBridgeJs = BridgeJs;

            mWebView = webView;
            mWhiteList = whiteList;
        }

        private String getInjectJs() {
            StringBuilder sb = new StringBuilder();
            // 1.注入 mBridgeJs
            // 2.标记 RNXWebViewHybrid=true
            // 3.根据当前页面地址设置 __WebViewJavascriptBridgeReady__
            sb.append("javascript:");
            sb.append(mBridgeJs)
                    .append(";")
                    .append(IN_HYBRID)
                    .append("=true;")
                    .append(READY_NAME).append("=(").append(JS_URL).append("==='").append(mCurURL).append("')");

            return sb.toString();
        }

        /**
         * Wraps the bridge script, EXPOSE_ERROR and the hybrid flag in one function whose return
         * value is the ready flag. evaluateJavascript delivers that value as the string "true" or
         * "false" to changeStatus with -1.
         */
        private void injectAfter19() {
            String mBridgeJs = this.mBridgeJs;

            String mCurURL = this.mCurURL;
            String js = ";(function(){" +
                    mBridgeJs + ";" + EXPOSE_ERROR +
                    ";" + IN_HYBRID + "=true;" +
                    "return " + READY_NAME + "=(" + JS_URL + "===" + "'" + mCurURL + "')})()";
            mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    changeStatus(-1, value);
                }
            });
        }

        /**
         * Marks INJECTING before sending the script. Below API 19 there is no evaluateJavascript,
         * so the result comes back through a prompt whose message is the ready flag and whose
         * default value is JS_READY_PROTOCOL; onJsPrompt routes that prompt to check.
         */
        private void injectWithCheck() {
            mStatus = INJECTING;

            if (SDK_19_FLG) {
                injectAfter19();
            } else {
                String command = "void(prompt(" + READY_NAME + ",'" + JS_READY_PROTOCOL + "'))";
                mWebView.loadUrl(getInjectJs() + ";" + command);
            }
        }

        /**
         * A non-negative curProcess comes from progress and starts one injection unless one is
         * already running. -1 comes from the evaluate callback: "true" means READY, anything else
         * re-injects. Trace: start → START; progress 10 → INJECTING; progress 50 → no-op; callback
         * "true" → READY, and later calls return at once.
         */
        private synchronized void changeStatus(int curProcess, String result) {
            if (mStatus > FINISH) return;

            if (curProcess > -1) {
                if (mStatus != INJECTING) {
                    injectWithCheck();
                }
            } else {
                if ("true".equals(result)) {
                    mStatus = READY;
                } else {
                    injectAfter19();
                }
            }
        }

        public void start(String urlName) {
            String host = Uri.parse(urlName).getHost();
            if (!isHostValid(host)) {
                mStatus = INIT;
                if (Build.VERSION.SDK_INT >= 19) {
                    mWebView.evaluateJavascript(NON_GARRONIX_REMOVE_SCRIPT, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.u(TAG, "NON_whitelist_host_inject:" + value + " host:" + host);
                        }
                    });
                }
                return;
            }

            mStatus = START;
            mCurURL = urlName.replaceFirst("(?:\\?|#).+$", "");
        }

        /**
         * A null or empty host never passes. An empty whitelist lets every host pass; otherwise
         * one matching entry is enough. The list is locked while it is iterated.
         */
        private boolean isHostValid(String host) {
            if (TextUtils.isEmpty(host)) return false;

            synchronized (mWhiteList) {
                if (!mWhiteList.isEmpty()) {
                    for (String validHost : mWhiteList) {
                        if (matchesHost(host, validHost)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }

        /**
         * An entry with a leading dot matches by suffix, so ".shop.example" matches
         * "a.shop.example" but not "shop.example". Any other entry matches the exact host or its
         * subdomains, so "alpha-shop.example" matches "m.alpha-shop.example" but not
         * "xalpha-shop.example". Matching is case-sensitive.
         */
        private static boolean matchesHost(String host, String validHost) {
            if (TextUtils.isEmpty(validHost)) return false;
            if (validHost.startsWith(".")) {
                return host.endsWith(validHost);
            }
            return host.equals(validHost) || host.endsWith("." + validHost);
        }

        /**
         * Ignored in INIT, so pages that are not whitelisted never trigger injection.
         */
        public void progress(int curProress) {
            if (mStatus > INIT)
                changeStatus(curProress, null);
        }

        /**
         * Any state past INIT counts, so a whitelisted page can send messages even before the
         * bridge reports ready.
         */
        private synchronized boolean isTrusted() {
            return mStatus > INIT;
        }

        /**
         * "__bridge__" prompts are always consumed, so no dialog appears, but they reach the
         * bridge only from a trusted page. Returns false for ordinary prompts so they are shown
         * normally.
         */
        public boolean isBridgeMsg(String defaultValue, String message) {
            if ("__bridge__".equals(defaultValue)) {
                if (isTrusted()) {
                    mBridge.receive(mWebView, message);
                }
                return true;
            } else if (JS_READY_PROTOCOL.equals(defaultValue)) {
                check(message);
                return true;
            }
            return false;
        }

        /**
         * Handles the ready result below API 19. On "true" the state becomes READY. If the page
         * has already finished, the bridge script is loaded once more and the state is set to
         * READY. Otherwise injection is retried.
         */
        private void check(String message) {
            if (message == null || mStatus <= INIT) return;

            if (message.equals("true")) {
                mStatus = READY;
            } else if (mStatus == FINISH) {
                mWebView.loadUrl("javascript:" + mBridgeJs);
                mStatus = READY;
            }

            if (mStatus != READY) {
                injectWithCheck();
            }
        }

        /**
         * START here means no progress callback ran, so the bridge is loaded directly and marked
         * READY. INJECTING becomes FINISH so that the pending ready check knows the page is
         * complete.
         */
        public void finish() {
            if (mStatus == START) {
                mWebView.loadUrl("javascript:" + mBridgeJs);
                mStatus = READY;
            } else if (mStatus == INJECTING) {
                mStatus = FINISH;
            }
        }
    }

    /**
     * Every load still goes through the WebView first; only the first http(s) URL is remembered,
     * so javascript: and about:blank loads never set mUrl.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        if (TextUtils.isEmpty(mUrl)) {
            if (url.startsWith("http")) {
                mUrl = url;
            }
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        super.postUrl(url, postData);
        if (TextUtils.isEmpty(mUrl)) {
            if (url.startsWith("http")) {
                mUrl = url;
            }
        }
    }

    /**
     * Reads the asset line by line, appending "\n" after each line, including the last. Any
     * failure is logged and yields an empty result, and the reader is closed either way.
     */
    private String loadFromAssets(Context context, String fileName) {
        BufferedReader bufferedReader = null;
        try {
            StringBuilder buf = new StringBuilder();
            bufferedReader = new BufferedReader(
                    new InputStreamReader(context.getResources().getAssets().open(fileName)));
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                buf.append(str).append("\n");
            }
            return buf.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(bufferedReader);
        }

        return "";
    }

    /**
     * Exposed to page scripts as "WebViewJavascriptBridge"; messages are forwarded only while the
     * view's injector trusts the current page.
     */
    private static class ExposedJsApi {
        private IBridge mBridge;
        private WebView mWebView;

        public ExposedJsApi(IBridge bridge, WebView webView) {
            mBridge = bridge;
            mWebView = webView;
        }

        // 页面 JS 调用的入口，消息交给 bridge 处理
        @JavascriptInterface
        public void _js2android(String msg) {
            if (mWebView instanceof HyWebView && ((HyWebView) mWebView).getJsInjector() != null
                    && ((HyWebView) mWebView).getJsInjector().isTrusted()) {
                mBridge.receive(mWebView, msg);
            }
        }
    }

    /**
     * The two JS interfaces are registered only from JELLY_BEAN_MR1 onward. The GarronixRNXBridge
     * instance overrides _js2android to report page errors as React events instead of forwarding
     * to the bridge. The injector gets the shared whitelist list itself, so later setWhiteList
     * calls change what it accepts.
     */
    private void initBridge() {
        mCallbackMap = new ConcurrentHashMap<>();

        mPluginManager = new PluginManager();

        mBridge = new Bridge(mPluginManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 加入 JSInterface - ExposedJsApi；GarronixRNXBridge 用于上报页面 JS 运行时错误
            addJavascriptInterface(new ExposedJsApi(mBridge, this), "WebViewJavascriptBridge");
            addJavascriptInterface(new ExposedJsApi(mBridge, this) {
                @Override
                @JavascriptInterface
                public void _js2android(String msg) {
                    Log.e("_js2android_onerror", msg);
                    WritableMap event = Arguments.createMap();
                    event.putString("errMsg", msg);
                    UIManagerAdapter.dispatchEvent(reactContext, new TopJSRuntimeErrorEvent(HyWebView.this.getId(), event));
                }
            }, "GarronixRNXBridge");
        }

        String bridgeJs = loadFromAssets(getContext(), BRIDGE_JS_FILE_NAME);
        mJsInjector = new JsInjector(mBridge, bridgeJs, this, getOrCreateDefaultWhiteList((ReactApplicationContext) getReactContext()));
    }

    /**
     * Any DuplicatedHandlerNameException from the plugin manager propagates to the caller.
     */
    public void addPlugin(String name, Class cls) throws DuplicatedHandlerNameException {
        mPluginManager.addPlugin(name, cls);
    }

    /**
     * Concurrent map keyed by name: registering a name again replaces the earlier action, and
     * removeCallback returns null for an unknown name.
     */
    private Map<String, OptionalRunnable<ReadableMap>> mCallbackMap;

    public void registerCallback(String name, OptionalRunnable<ReadableMap> action) {
        mCallbackMap.put(name, action);
    }

    public OptionalRunnable<ReadableMap> removeCallback(String name) {
        return mCallbackMap.remove(name);
    }

    private WebChromeClient mWebChromeClient;

    /**
     * Keeps the client so that cleanup can confirm its pending dialogs; setting null clears it as
     * well.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        this.mWebChromeClient = client;
    }

    public void setSaveOffset(boolean saveOffset) {
        mSaveOffset = saveOffset;
    }


    /**
     * Remembers the most recent dialog results so that destroy can release a page blocked on an
     * unanswered dialog.
     */
    private class HyWebChromeClient extends WebChromeClient {
        private JsResult mJsResult = null;
        private JsPromptResult mJsPromptResult = null;

        @Override
        public void onReceivedTitle(WebView view, String title) {
            HyWebViewManager.dispatchEvent(view, new TopReceiveTitleEvent(view.getId(), title));
        }

        /**
         * Pages whose host fails the whitelist are denied; with an empty whitelist every origin is
         * granted. The answer is not retained, so the page is asked again next time.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Only pages of a white-listed host get the location.
            callback.invoke(origin, mJsInjector.isHostValid(Uri.parse(origin).getHost()), false);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            HyWebView hyView = (HyWebView) view;

            if (hyView.getJsInjector() != null) {
                // Feeding progress to the injector is what triggers injection on whitelisted
                // pages.
                hyView.getJsInjector().progress(newProgress);
            }

            HyWebViewManager.dispatchEvent(view,
                    new TopProgressChangeEvent(view.getId(),
                            newProgress));
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // defaultValue 为 "__bridge__" 或 "__jsbridgeready__" 时是 bridge 消息
            HyWebView hyView = (HyWebView) view;
            // Bridge prompts are confirmed silently; every other prompt is remembered and shown by
            // the default handling.
            if (hyView.getJsInjector() != null && hyView.getJsInjector().isBridgeMsg(defaultValue, message)) {
                result.confirm();
                return true;
            }
            mJsPromptResult = result;
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * Shows the alert on the current top activity; with no activity, or one that is finishing,
         * it falls back to the default handling. Cancelling the dialog cancels the result, so the
         * page script is never left waiting.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Activity topActivity = ActivityStackUtil.getCurrentTopActivity();
            if (topActivity == null || topActivity.isFinishing()) return super.onJsAlert(view, url, message, result);
            AlertDialog.Builder b = new AlertDialog.Builder(topActivity);
            b.setTitle("提示");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            result.confirm();
                        }
                    });
            b.setOnCancelListener(new AlertDialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            result.cancel();
                        }
                    });

            mJsResult = result;
            b.setCancelable(true);
            b.create();
            b.show();
            return true;
        }
        /**
         * Same rules as onJsAlert, with OK confirming and Cancel or dismissal cancelling.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Activity currentTopActivity = ActivityStackUtil.getCurrentTopActivity();
            if (currentTopActivity == null || currentTopActivity.isFinishing()) return super.onJsConfirm(view, url, message, result);
            AlertDialog.Builder b = new AlertDialog.Builder(currentTopActivity);
            b.setTitle("提示");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            result.confirm();
                        }
                    });
            b.setNegativeButton(android.R.string.cancel,
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            result.cancel();
                        }
                    });
            b.setOnCancelListener(new AlertDialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    result.cancel();
                }
            });
            mJsResult = result;
            b.setCancelable(true);
            b.create();
            b.show();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            // Only remembered for destroy; the default handling decides the outcome.
            mJsResult = result;
            return super.onJsBeforeUnload(view, url, message, result);
        }

        // WebView 销毁时，confirm 尚未处理的 JS 对话框结果
        public void destroy() {
            // Each result is confirmed once more at teardown even if a dialog already answered it.
            if (mJsPromptResult != null) {
                mJsPromptResult.confirm();
            }

            if (mJsResult != null) {
                mJsResult.confirm();
            }
        }

        /**
         * These openFileChooser overloads override nothing; they match the signatures that older
         * Android WebViews look up by name, and all of them delegate to the same helper.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            imageChooserHelper.onShowFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            imageChooserHelper.onShowFileChooser(valueCallback);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            imageChooserHelper.onShowFileChooser(uploadMsg);
        }

        /**
         * Returning true means the helper now owns filePathCallback and must eventually deliver a
         * value through it.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            super.onShowFileChooser(view, filePathCallback, fileChooserParams);
            imageChooserHelper.onShowFileChooserAboveL(filePathCallback);
            return true;
        }

        /**
         * Webview Javascript 中打印的错误日志
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Only ERROR-level console messages are logged; every message is still passed on to
            // the default handling.
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Log.e(TAG, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }


    /**
     * getUrl can be null or a non-URL such as about:blank; the resulting MalformedURLException is
     * ignored, so nothing is saved.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mSaveOffset) {
            try {
                URL url = new URL(getUrl());
                HyWebViewManager.updateLocationCache(url.getHost() + url.getPath(), getScrollY());
            } catch (MalformedURLException ignore) {
            }
        }
    }


    /**
     * The key and certificate chain are static, so every client shares them and the keystore is
     * read at most once successfully.
     */
    static class HyWebViewClient extends ReswizardWebViewClient {
        private static PrivateKey mPrivateKey;
        private static X509Certificate[] mX509Certificates;
        // 需要客户端证书认证的 host
        private static String CER_REG = "^x2.*\\.(beta-shop|alpha-shop|gamma-shop)\\.example$";

        /**
         * Set by onReceivedError and reset by onPageStarted; while set, the finish event and
         * injected JavaScript are skipped.
         */
        private boolean mLastLoadFailed = false;

        public HyWebViewClient() {
            initPrivateKeyAndX509Certificate();
        }

        /**
         * Only hosts matching CER_REG after lowercasing are given the client certificate;
         * "X2Api.Beta-Shop.example" becomes "x2api.beta-shop.example" and matches. For other hosts
         * this method makes no call on the request.
         */
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String host = request.getHost();
                String hostLC = host.toLowerCase();
                if (hostLC.matches(CER_REG)) {// 才验证, 其他静默
                    request.proceed(mPrivateKey, mX509Certificates);
                }
            } else {
                Log.e(TAG, "can't two direction certification because android sdk less then 21");
            }
        }

        /**
         * Returns early once both key and chain are loaded. Each alias overwrites mPrivateKey, so
         * the key left is that of the last alias and the chain is that of the last alias that had
         * a key. Any exception is logged and leaves the fields as they were.
         */
        private void initPrivateKeyAndX509Certificate() {
            if (mX509Certificates != null && mPrivateKey != null) {
                return;
            }
            try {
                KeyStore keyStore = ClientAuthenticationSocketFactory.getKeyStore();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    mPrivateKey = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
                    if (mPrivateKey != null) {
                        Certificate[] chain = keyStore.getCertificateChain(alias);
                        mX509Certificates = new X509Certificate[chain.length];
                        for (int i = 0; i < mX509Certificates.length; i++) {
                            mX509Certificates[i] = (X509Certificate) chain[i];
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, ErrorStackUtil.getCrashStack(e));
            }
        }

        @SuppressWarnings("Convert2Lambda")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The certificate is first checked against the SHA-256 list from the config center,
            // then against the SDK's built-in list. The load proceeds only on a match and is
            // cancelled otherwise, and either outcome is reported to the monitor.
            String[] trust = ConfigCenterProvider.getSSLSHA256Trust();
            boolean secs = isSSLCertOk(error.getCertificate(), trust);
            if (!secs) {
                String[] trustDefault = SdkInitHelper.SERVER_CRTS;
                secs = isSSLCertOk(error.getCertificate(), trustDefault);
            }
            if (secs) {
                Log.e(TAG, "系统判定证书错误，通过了SHA256校验");
            }
            WmonitorUtils.exception("hywebview", "ssl_error", "reason=" + error.getPrimaryError() + " selfCheck=" + secs + " url=" + error.getUrl() + " cert=" + (error.getCertificate()==null?"":error.getCertificate().toString()));

            if (secs) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        /**
         * Takes the DER bytes stored in the certificate's saved bundle, parses them as X.509,
         * re-encodes and hashes them with SHA-256, then compares the hash with each trusted hex
         * digest. Any parsing failure, or a null trust array, ends in false.
         */
        private static boolean isSSLCertOk(SslCertificate cert, String[] trustSHA256) {
            Bundle bundle = SslCertificate.saveState(cert);
            if (bundle != null) {
                byte[] sslDer = bundle.getByteArray("x509-certificate");
                if (sslDer != null) {
                    try {
                        ByteArrayInputStream is = new ByteArrayInputStream(sslDer);
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        Certificate sslLocal = factory.generateCertificate(is);
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] sha256Der = md.digest(((X509Certificate) sslLocal).getEncoded());

                        for (String certificateSHA256 : trustSHA256) {
                            if (Arrays.equals(sha256Der, hexToBytes(certificateSHA256))) {
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        // just ignore
                    }
                }
            }
            return false;
        }

        /**
         * Accepts lowercase hex only; any uppercase or other character yields null, and a null
         * digest never equals a real hash. "0a1f" gives {0x0a, 0x1f}, while an odd length drops
         * the last character, so "abc" gives {0xab}.
         */
        private static byte[] hexToBytes(String digest) {
            if (digest == null || digest.trim().length() == 0) {
                return null;
            }

            final String HEX = "0123456789abcdef";
            int sz = digest.length() / 2;

            char[] hexChars = digest.toCharArray();
            byte[] bytes = new byte[sz];

            for (int i = 0; i < sz; i++) {
                int x = i * 2;
                int hi = HEX.indexOf(hexChars[x]);
                int lo = HEX.indexOf(hexChars[x + 1]);
                if (hi == -1 || lo == -1) {
                    return null;
                }
                bytes[i] = (byte) ((hi << 4) | lo);
            }
            return bytes;
        }

        // 处理URL回调，如果返回true不在往下执行了。
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Network URLs load in the WebView itself; every other scheme is handled here and
            // never loaded.
            if (URLUtil.isNetworkUrl(url)) {
                return false;
            }

            // The app's scheme handler gets the first chance; if it does not handle the URL, the
            // system is asked to open it.
            if (SchemeManager.inst().sendScheme(url, null)) {
                return true;
            }

            // 非网络scheme，交给系统处理。例如: "weixin://", "wtai://wp/dp;"
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The activity is started from the application context, which has no task of its
                // own, so NEW_TASK is required.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationUtil.getApplication().startActivity(intent);
            } catch (Exception e) {
                // 调起别的APP失败时忽略
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            HyWebView hyView = (HyWebView) view;

            // Order matters: the injected script and finish event come first, then
            // injector.finish, then scroll restore. After an error only the injector and scroll
            // steps run, because onReceivedError has already emitted the finish event.
            if (!mLastLoadFailed) {
                hyView.callInjectedJavaScript();
                emitFinishEvent(view, url);
            }
            if (hyView.getJsInjector() != null) {
                hyView.getJsInjector().finish();
            }

            if (hyView.mSaveOffset) {
                try {
                    URL location = new URL(url);
                    Object y = HyWebViewManager.getLocationCache(location.getHost() + location.getPath());
                    if (y == null) {
                        return;
                    }
                    // The cached value is the scrollY saved by onDetachedFromWindow for the same
                    // host plus path.
                    view.scrollTo(0, (Integer) y);
                } catch (MalformedURLException ignore) {
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clears the failure flag before the injector and event read it, so a retry after an
            // error reports normally.
            mLastLoadFailed = false;
            JsInjector injector = ((HyWebView) view).getJsInjector();
            if (injector != null) {
                injector.start(url);
            }
            HyWebViewManager.dispatchEvent(view, new TopLoadingStartEvent(view.getId(), createWebViewEvent(view, url)));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The flag makes the events built below report loading as false, and it suppresses the
            // second finish event from onPageFinished.
            mLastLoadFailed = true;
            emitFinishEvent(view, failingUrl);
            WritableMap eventData = createWebViewEvent(view, failingUrl);
            // The error code travels as a double, because React maps carry numbers as doubles.
            eventData.putDouble("code", errorCode);
            eventData.putString("description", description);
            HyWebViewManager.dispatchEvent(view, new TopLoadingErrorEvent(view.getId(), eventData));
        }

        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            super.doUpdateVisitedHistory(webView, url, isReload);
            // History updates, including in-page navigations, also emit a loading start event, so
            // React sees the new URL and the back and forward state.
            HyWebViewManager.dispatchEvent(webView, new TopLoadingStartEvent(webView.getId(), createWebViewEvent(webView, url)));
        }


        private void emitFinishEvent(WebView webView, String url) {
            HyWebViewManager.dispatchEvent(webView, new TopLoadingFinishEvent(webView.getId(), createWebViewEvent(webView, url)));
        }

        private WritableMap createWebViewEvent(WebView webView, String url) {
            WritableMap event = Arguments.createMap();
            event.putDouble("target", webView.getId());
            event.putString("url", url);
            // loading is true unless the last load failed or progress has reached 100.
            event.putBoolean("loading", !mLastLoadFailed && webView.getProgress() != 100);
            String title = webView.getTitle();
            event.putString("title", TextUtils.isEmpty(title) || url.contains(title) ? "" : title);
            event.putBoolean("canGoBack", webView.canGoBack());
            event.putBoolean("canGoForward", webView.canGoForward());
            return event;
        }
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Tears the view down when the React host is destroyed; the view must not be used
        // afterwards.
        cleanupCallbacksAndDestroy();
    }

    public void setInjectedJavaScript(@Nullable String injectedJavaScript) {
        mInjectedJS = injectedJavaScript;
    }

    /**
     * Wraps the script in an immediately invoked function; "a()" becomes "javascript:(function()
     * {\na();\n})();", which goes through loadUrl without changing mUrl.
     */
    public void callInjectedJavaScript() {
        if (getSettings().getJavaScriptEnabled() &&
                !TextUtils.isEmpty(mInjectedJS)) {
            loadUrl("javascript:(function() {\n" + mInjectedJS + ";\n})();");
        }
    }

    /**
     * Loads a blank page first, then confirms pending dialogs so page scripts are not left
     * blocked, detaches both clients so no further events are dispatched, destroys the plugins and
     * finally destroys the WebView.
     */
    public void cleanupCallbacksAndDestroy() {
        loadUrl("about:blank");
        if (mWebChromeClient != null && mWebChromeClient instanceof HyWebChromeClient) {
            // 销毁之前先 confirm 未处理的 JS 对话框
            ((HyWebChromeClient) mWebChromeClient).destroy();
        }
        setWebViewClient(null);
        setWebChromeClient(null);

        mPluginManager.pluginDestroy();

        destroy();
    }

    public ReactContext getReactContext() {
        return reactContext;
    }

    /**
     * Clears and refills the existing list instead of replacing it, so injectors that hold it see
     * the change. A null or empty argument leaves it empty, which lets every host pass
     * isHostValid.
     */
    public static void setWhiteList(List<String> whiteList, ReactApplicationContext ctx) {
        List<String> list = getOrCreateDefaultWhiteList(ctx);

        synchronized (sWhiteListMap) {
            list.clear();

            if (whiteList != null && !whiteList.isEmpty()) {
                list.addAll(whiteList);
            }
        }
    }

    /**
     * Creates the default list lazily the first time a context is seen; every later call for that
     * context returns the same mutable instance.
     */
    public static List<String> getOrCreateDefaultWhiteList(ReactApplicationContext ctx) {
        synchronized (sWhiteListMap) {
            List<String> whiteList = sWhiteListMap.get(ctx);

            if (whiteList == null) {
                whiteList = getDefaultWhiteList();
                sWhiteListMap.put(ctx, whiteList);
            }

            return whiteList;
        }
    }

    /**
     * Returns a fresh list on each call, so changing one context's whitelist never affects another
     * context.
     */
    public static List<String> getDefaultWhiteList() {
        List<String> whiteList = new ArrayList<>();
        whiteList.add("alpha-shop.example");
        whiteList.add("beta-shop.example");
        whiteList.add("gamma-shop.example");
        return whiteList;
    }
}
