/*
 * Hosts a login web page in a WebView inside an inflated frame layout and turns the page's events
 * into callbacks for registered listeners. The constructor builds the views, attaches the chrome
 * and navigation clients and applies settings. loadLoginPage then writes the given parameters as
 * cookies for the page's scheme and host before loading it. Title and progress events, and any
 * navigation whose URL carries the result marker, go out to every listener in the shared set.
 * Static helpers save a token and uid, push them as global request headers, restore them in a
 * later session, and apply a uid watermark through a React native module.
 */
package com.evsafen.lib.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.soloader.SoLoader;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.modules.globalheader.GlobalHeaderManager;
import com.obdetro.reswizard.rxevent.QpWaitingUpdater;
import com.obdetro.watermark.modules.WaterMarkModule;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.utils.DeviceInfoUtils;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.SharedPreferenceUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LoginUtil {

  /**
   * Process-wide flag shared by every instance: once one request has waited for the update result,
   * later requests skip the wait.
   */
  private static boolean sHasWaitQPUpdate = false;
  /**
   * Marker the login page navigates to when it finishes. Everything after it in the decoded URL is
   * passed on as the result, and a title starting with it is replaced by a processing message.
   */
  private final static String RESULT_FRAGMENT = "about:blank?&login_success=";
  /**
   * Titles equal to this, ignoring case, are not forwarded to listeners.
   */
  private final static String IGNORE_PAGE_TITLE = "about:blank";
  /**
   * App cache limit in bytes: 8 * 1024 * 1024 = 8,388,608.
   */
  private final static int MAX_CACHE_SIZE = 8 * 1024 * 1024;
  private final static String TAG = LoginUtil.class.getSimpleName();
  /**
   * Preference key under which setWaterMark stores the uid.
   */
  private final static String WATER_MARK = "mark";
  /**
   * Preference key for the watermark hidden flag, read with a default of false.
   */
  private final static String IS_HIDDEN = "isHidden";
  /**
   * A hash set, so registering the same listener twice still gives one callback per event, and
   * notification order is unspecified.
   */
  private HashSet<LoginListener> mLoginListeners = new HashSet<>();
  private WebView mWebView;
  private WebChromeClient mWebChromeClient;
  private WebViewClient mWebViewClient;
  private LayoutInflater mInflater;
  private FrameLayout mRootView;
  private ProgressBar mProgressBar;

  /**
   * Native libraries load first. The layout is inflated and both clients are attached before
   * settings are applied, so the WebView is fully set up before any loadLoginPage call.
   */
  public LoginUtil(Context context) {
    SoLoader.init(context, false);
    SoLoader.loadLibrary("breakpad");
    mWebChromeClient = new LoginChromeClient();
    mWebViewClient = new LoginWebViewClient();
    mInflater = LayoutInflater.from(context);
    mRootView = (FrameLayout) mInflater.inflate(R.layout.view_login, null);
    mProgressBar = (ProgressBar) mRootView.findViewById(R.id.pb_login);
    mWebView = (WebView) mRootView.findViewById(R.id.wv_login);
    mWebView.setWebChromeClient(mWebChromeClient);
    mWebView.setWebViewClient(mWebViewClient);
    // Page debugging is enabled only on API 19 and above, and only outside production builds.
    if (Build.VERSION.SDK_INT >= 19 && !GlobalEnv.isProduct()) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    initWebViewSettings(context);
    // The spinner starts visible; the chrome client hides it when progress reaches 100.
    mProgressBar.setVisibility(View.VISIBLE);
  }

  /**
   * Cookies are written before loadUrl so the first request to the page's host already carries
   * them.
   */
  public void loadLoginPage(Context context, String url, HashMap<String, String> param) {
    setCookies(context, url, param);
    mWebView.loadUrl(url);
  }

  /**
   * mWebView is set to null after destroy, so a second call does nothing. goBack uses mWebView
   * without a null check, so it has to be called before this.
   */
  public void destory() {
    if (mWebView != null) {
      mWebView.removeAllViews();
      // Detaching the clients stops further title, progress and navigation callbacks from reaching
      // the listeners.
      mWebView.setWebViewClient(null);
      mWebView.setWebChromeClient(null);
      mWebView.destroy();
      mWebView = null;
    }
  }

  public View getView() {
    return mRootView;
  }

  public void registLoginListener(LoginListener loginListener) {
    mLoginListeners.add(loginListener);
  }

  public void unRegistLoginListener(LoginListener loginListener) {
    mLoginListeners.remove(loginListener);
  }

  /**
   * Returns true after stepping back in web history, and false when the WebView is already at its
   * first page.
   */
  public boolean goBack() {
    if (mWebView.canGoBack()) {
      mWebView.goBack();
      return true;
    }
    return false;
  }

  /**
   * Each map entry becomes one name=value cookie scoped to the URL's scheme and host. For example,
   * {a=1} gives the cookie a=1. A null map sets nothing, but the stored cookies are still logged
   * and synced.
   */
  private void setCookies(Context context, String url, Map<String, String> valueMap) {
    String domain = getURLWithoutParametersAndPath(url);
    // The sync manager has to exist before getInstance().sync() is called below.
    CookieSyncManager.createInstance(context);
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    if (valueMap != null) {
      Set<Map.Entry<String, String>> valueEntries = valueMap.entrySet();
      for (Map.Entry<String, String> entry : valueEntries) {
        cookieManager.setCookie(domain, entry.getKey() + '=' + entry.getValue());
      }
    }
    String cookie = cookieManager.getCookie(domain);
    Log.d(TAG, "we set cookie {" + cookie + "} to WebView");
    CookieSyncManager.getInstance().sync();
  }

  private static String getURLWithoutParametersAndPath(String urlStr) {
    Uri uri = Uri.parse(urlStr);
    Uri.Builder builder = new Uri.Builder();
    builder.scheme(uri.getScheme()).encodedAuthority(uri.getAuthority());
    return builder.build().toString();
  }

  private void initWebViewSettings(Context context) {
    mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
    mWebView.getSettings().setDomStorageEnabled(true);
    mWebView.getSettings().setDatabaseEnabled(true);
    mWebView.getSettings().setSavePassword(false);
    mWebView.getSettings().setSupportZoom(true);
    mWebView.getSettings().setAllowFileAccess(true);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setUseWideViewPort(true);
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setAppCacheEnabled(true);

    // The app cache lives in its own subdirectory of the app's cache dir, which is created when
    // absent.
    File appCacheDir = context.getCacheDir();
    File cacheDir = new File(appCacheDir, "login_webview_cache");
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    mWebView.getSettings().setAppCachePath(cacheDir.getPath());
    mWebView.getSettings().setAppCacheMaxSize(MAX_CACHE_SIZE);
    // When offline at construction time, pages come only from the cache; otherwise the normal
    // cache rules apply. The mode is not re-checked if connectivity changes later.
    if (!isNetworkAvailable(context)) {
      mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
    } else {
      mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

  }

  /**
   * Returns false when there is no active network or the active network is not connected.
   */
  private boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
    boolean isAvailable = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    return isAvailable;
  }

  /**
   * Called by LoginChromeClient only for titles that pass its blank-page filter.
   */
  private void dispatchPageTitleReceived(WebView view, String title) {
    Iterator<LoginListener> iterator = mLoginListeners.iterator();
    while (iterator.hasNext()) {
      LoginListener loginListener = iterator.next();
      loginListener.onPageTitleReceived(view, title);
    }
  }

  private void dispatchPageLoadProgressChanged(WebView webView, int newProgress) {
    Iterator<LoginListener> iterator = mLoginListeners.iterator();
    while (iterator.hasNext()) {
      LoginListener loginListener = iterator.next();
      loginListener.onPageLoadProgressChanged(webView, newProgress);
    }
  }

  /**
   * Called once for each navigation whose URL contains the result marker.
   */
  private void dispatchLoginResult(String result) {
    Iterator<LoginListener> iterator = mLoginListeners.iterator();
    while (iterator.hasNext()) {
      LoginListener loginListener = iterator.next();
      loginListener.onLoginResult(result);
    }
  }

  /**
   * An empty result is still dispatched to listeners; only the log message differs.
   */
  private void processResult(String originResult) {
    if (TextUtils.isEmpty(originResult)) {
      Log.d(TAG, "login result json is empty");
    } else {
      Log.d(TAG, "login result json is " + originResult);
    }
    dispatchLoginResult(originResult);
  }

  private boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * Returns without changes when there is no uid entry. Otherwise the uid is saved synchronously,
   * set as the watermark, and the stored hidden flag (default false) is applied both as the
   * auto-display switch and as visibility. The promises have null callbacks, so their outcomes are
   * discarded. The main project's React context must already exist.
   */
  public static void setWaterMark(HashMap<String, Object> dataMap) {
    if (!dataMap.containsKey("uid")) {
      return;
    }
    String uid = dataMap.get("uid").toString();

    WaterMarkModule waterMarkModule = ReactHostManager.getInstance()
        .getReactInstanceManager(RnxInitHelper.mainProjectId)
        .getCurrentReactContext()
        .getNativeModule(WaterMarkModule.class);

    SharedPreferenceUtil.putPreferencesSync(WATER_MARK, uid);

    waterMarkModule.setMark(uid, new PromiseImpl(null, null));

    boolean isHidden = SharedPreferenceUtil.getPreferences(IS_HIDDEN, false);
    waterMarkModule.disableAutoDisplay(isHidden, new PromiseImpl(null, null));
    waterMarkModule.setHidden(isHidden, new PromiseImpl(null, null));
  }

  /**
   * Throws a RuntimeException when there is no token. Values become strings by concatenation, so a
   * missing uid is saved as the text null.
   */
  public static void addAndSaveGlobalLoginHeaders(HashMap<String, Object> dataMap) {
    if (!dataMap.containsKey("token")) {
      throw new RuntimeException("no token");
    }
    String token = dataMap.get("token") + "";
    String uid = dataMap.get("uid") + "";

    // Saved so restoreGlobalHeaders can add the same headers again in a later session.
    SharedPreferenceUtil.putPreferences("uniform_webview_login_token", token);
    SharedPreferenceUtil.putPreferences("uniform_webview_login_uid", uid);

    addGlobalHeader(uid, token, DeviceInfoUtils.getSyntheticDeviceID());
  }

  /**
   * Sets the token, ws_uid and deviceId headers on the shared header manager.
   */
  private static void addGlobalHeader(String uid, String token, String deviceId) {
    GlobalHeaderManager.getInstance().addHeaders("token", token);
    GlobalHeaderManager.getInstance().addHeaders("ws_uid", uid);
    GlobalHeaderManager.getInstance().addHeaders("deviceId", deviceId);
  }

  /**
   * Does nothing when no token was saved. A saved token with an empty uid still gets all three
   * headers.
   */
  public static void restoreGlobalHeaders() {
    String token = SharedPreferenceUtil.getPreferences("uniform_webview_login_token", "");
    String uid = SharedPreferenceUtil.getPreferences("uniform_webview_login_uid", "");

    if (TextUtils.isEmpty(token)) {
      return;
    }

    addGlobalHeader(uid, token, DeviceInfoUtils.getSyntheticDeviceID());
  }

  public interface LoginListener {
    void onPageTitleReceived(WebView webView, String title);

    void onPageLoadProgressChanged(WebView webView, int newProgress);

    void onLoginResult(String result);
  }

  private class LoginChromeClient extends WebChromeClient {
    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);
      Log.d(TAG, "onReceivedTitle title:" + title);
      // A title starting with the marker shows the spinner again, and listeners receive 处理中...
      // ("processing") instead of the raw marker URL.
      if (title.startsWith(RESULT_FRAGMENT)) {
        //显示"处理中..."
        mProgressBar.setVisibility(View.VISIBLE);
        title = "处理中...";
      }
      if (!IGNORE_PAGE_TITLE.equalsIgnoreCase(title)) {
        dispatchPageTitleReceived(view, title);
      }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
      dispatchPageLoadProgressChanged(view, newProgress);
      // The bar is hidden only at exactly 100; any lower value leaves it as it was.
      if (newProgress == 100) {
        mProgressBar.setVisibility(View.GONE);
      }
    }
  }

  private class LoginWebViewClient extends LoginSSLWebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.d(TAG, "shouldOverrideUrlLoading url: " + url + "    in mainthread? " + isMainThread());
      // The URL is percent-decoded, and the text after the marker becomes the result. For example,
      // about:blank?&login_success=%7B%22ok%22%3A1%7D yields {"ok":1}. If decoding moves the
      // marker out of reach, an empty result is sent instead.
      if (url.contains(RESULT_FRAGMENT)) {
        String originUrl = URLDecoder.decode(url);
        int index = originUrl.indexOf(RESULT_FRAGMENT);
        String originResult;
        if (index != -1) {
          originResult = originUrl.substring(index + RESULT_FRAGMENT.length());
          processResult(originResult);
        } else {
          originResult = "";
          processResult(originResult);
        }
      }
      // Always returns false, so the WebView still loads every URL, including the marker URL.
      return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String packageName) {
      // Both intercept overloads block their calling thread on the first request until the update
      // result arrives, then defer to the parent client.
      waitQPUpdate();
      WebResourceResponse result = super.shouldInterceptRequest(webView, packageName);
      return result;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
      waitQPUpdate();
      WebResourceResponse result = super.shouldInterceptRequest(webView, request);
      return result;
    }

    /**
     * blockingSingle waits for the single emitted event. The elapsed time and the event are
     * logged, and the static flag is then set so later requests pass straight through.
     */
    public void waitQPUpdate() {
      if (!sHasWaitQPUpdate) {
        long startMillis = System.currentTimeMillis();
        RxEvent rxEvent = QpWaitingUpdater.getResult().blockingSingle();
        Log.e(TAG, String.format("延迟更新等待%s毫秒，QP更新结果为 %s", System.currentTimeMillis() - startMillis,
            rxEvent.toString()));
        sHasWaitQPUpdate = true;
      }
    }
  }

}
