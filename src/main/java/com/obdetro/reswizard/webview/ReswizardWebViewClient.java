/*
 * Serves WebView requests from packaged local resources when ResWizard has a copy of the URL, and
 * otherwise lets WebView load them normally. The two shouldInterceptRequest overloads split the
 * work at API level 21. Below 21 the String overload does the lookup, and from 21 up the
 * WebResourceRequest overload does it. Each one hands the other case to super. A hit becomes a
 * UTF-8 WebResourceResponse whose MIME type comes from ResourceWizardInterceptor.getMimeType. A
 * private OkHttp helper can build a response from a network fetch, using one shared client with a
 * disk cache and no automatic redirects.
 */
package com.obdetro.reswizard.webview;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.okhttp.ResourceWizardInterceptor;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 拦截WebView请求，优先从ResWizard资源包中加载资源的WebViewClient
 */
public class ReswizardWebViewClient extends WebViewClient {
    private static final String TAG = "ReswizardWebViewClient";
    /**
     * Created on the first intercept call and then reused by every instance of this class.
     */
    private static OkHttpClient okHttpClient;
    /**
     * Read once per instance from ConfigCenter. Only "enable", in any case, turns on host logging
     * in the API 21+ path; the default "disable" leaves it off.
     */
    private String enableRequestHostLog;
    // HTTP请求缓存大小，默认50M
    final public static int CACHE_SIZE = 50 * 1024 * 1024;

    public ReswizardWebViewClient() {
        super();
        enableRequestHostLog = ConfigCenter.getInstance().getStringConfig("enableRequestHostLog", "disable");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // From 21 up the WebResourceRequest overload does the lookup, so this one defers to super.
        if (Build.VERSION.SDK_INT >= 21) {
            return super.shouldInterceptRequest(view, url);
        }
        Uri u = Uri.parse(url);
        // If the URL cannot be parsed, the failure is logged and WebView loads the URL normally.
        if (u == null) {
            Log.e(TAG, "Cannot parse url " + url);
            return super.shouldInterceptRequest(view, url);
        }
        // A null stream means ResWizard has no packaged copy of this URL, so WebView fetches it
        // itself.
        InputStream i = ResWizard.getInstance().getResource(url);
        if (i == null) {
            return super.shouldInterceptRequest(view, url);
        }
        Log.i(TAG, "Get resource from qp pacakge: " + url);
        // The charset is fixed at utf-8 for every resource, and the MIME type is derived from the
        // URL alone.
        return new WebResourceResponse(ResourceWizardInterceptor.getMimeType(url), "utf-8", i);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
        if (Build.VERSION.SDK_INT < 21) {
            return super.shouldInterceptRequest(view, webResourceRequest);
        }
        Uri u = webResourceRequest.getUrl();
        String scheme = u.getScheme();
        // Only http and https hosts are logged, and only when the config switch is on; other
        // schemes such as file are skipped.
        if (("http".equals(scheme) || "https".equals(scheme)) && "enable".equalsIgnoreCase(enableRequestHostLog)) {
            Log.u("webview_request_host", u.getHost());
        }
        // The full URL string, including any query, is the lookup key, the same as in the older
        // overload.
        String url = u.toString();
        InputStream i = ResWizard.getInstance().getResource(url);
        if (i == null) {
            return super.shouldInterceptRequest(view, webResourceRequest);
        }
        Log.i(TAG, "Get resource from qp pacakge: " + url);
        return new WebResourceResponse(ResourceWizardInterceptor.getMimeType(url), "utf-8", i);

    }

    //使用OkHttpClient获取网络资源
    private WebResourceResponse intercept(String url, Map<String, String> headers) {
        // Builds a plain GET. When headers are given, they replace the builder's header set as a
        // whole.
        Request.Builder requestBuilder = new Request.Builder()
                .get()
                .url(url);
        if (headers != null) {
            requestBuilder.headers(Headers.of(headers));
        }
        // Extends the provider's client with a 50 MB cache in "webview_cache" under the external
        // cache dir. Redirect following is turned off so that 3xx replies reach the check below.
        if (okHttpClient == null) {
            okHttpClient = OkHttpClientProvider.getOkHttpClient()
                    .newBuilder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .cache(new Cache(new File(ApplicationUtil.getContext().getExternalCacheDir(), "webview_cache"), CACHE_SIZE))
                    .build();
        }
        try {
            Response response = okHttpClient.newCall(requestBuilder.build()).execute();
            int statusCode = response.code();
            //处理重定向
            if (statusCode >= 300 && statusCode <= 399) {
                return null;
            }
            Headers responseHeaders = response.headers();
            Map<String, String> headerMap = new HashMap<>();
            // Flattens the headers into a map. A repeated name keeps only its last value, e.g. two
            // Set-Cookie lines leave just the second.
            for (int i = 0; i < responseHeaders.size(); i++) {
                headerMap.put(responseHeaders.name(i), responseHeaders.value(i));
            }
            String mimeType = null;
            String encoding = null;
            InputStream inputStream = null;
            ResponseBody body = response.body();
            if (body != null) {
                MediaType mediaType = body.contentType();
                if (mediaType != null) {
                    // Parameters are dropped from the MIME type. For example, "text/html;
                    // charset=gbk" gives mimeType "text/html" and encoding "GBK".
                    mimeType = mediaType.type() + "/" + mediaType.subtype();
                    Charset charset = mediaType.charset();
                    encoding = charset != null ? charset.name() : null;
                }
                inputStream = body.byteStream();
            }
            WebResourceResponse webResourceResponse;
            // An empty reason phrase is replaced with "OK" because WebResourceResponse rejects an
            // empty one.
            webResourceResponse = new WebResourceResponse(mimeType, encoding, statusCode, TextUtils.isEmpty(response.message()) ? "OK" : response.message(), headerMap, inputStream);
            return webResourceResponse;
        } catch (IOException e) {
            // A network failure returns null, which again falls back to WebView's own loading.
            return null;
        }
    }
}
