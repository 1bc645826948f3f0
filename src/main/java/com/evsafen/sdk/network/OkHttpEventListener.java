/*
 * Records per-call HTTP timing and size metrics from OkHttp's event callbacks and logs them as
 * "http_metrics" entries. callStart creates an OkHttpRequestModel for each call that ignoreUrls
 * does not exclude and stores it in the static logMap, keyed by the Call. Each later callback
 * looks that model up and, if one is found, stores the milliseconds elapsed since callStart in its
 * own field. callEnd and callFailed pass the call to send, which removes the model and flattens it
 * into JSON in httpMetrics. When callEnd sees a redirect the client would follow, nothing is sent
 * and the entry stays in the map.
 */
package com.evsafen.sdk.network;

import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OkHttpEventListener extends EventListener {

    private static final int CACHE_TIME = 10 * 60 * 1000;
    private static final String TAG = "okhttp_log";

    /**
     * Static, so every listener instance shares it. It is a ConcurrentHashMap because callbacks
     * for different calls may arrive on different threads. Entries are removed only in send.
     */
    protected static Map<Call, OkHttpRequestModel> logMap = new ConcurrentHashMap<>();
    /**
     * Used to count lookups and to read whether the last resolution came from HTTP DNS. It may be
     * null, and every use checks for that.
     */
    private EvsafenDns dns;
    /**
     * Supplies the client whose redirect settings checkOrIntercept consults. If it is null, no
     * redirect is treated as followed.
     */
    private ClientGetter mClientGetter;

    public OkHttpEventListener(EvsafenDns dns, ClientGetter clientGetter) {
        this.dns = dns;
        mClientGetter = clientGetter;
    }

    @Override
    public void callStart(Call call) {
        Request request = call.request();
        HttpUrl httpUrl = request.url();
        // A filtered call gets no model, so every later callback for it returns early and nothing
        // is logged.
        if (ignoreUrls(httpUrl)) {
            return;
        }
        OkHttpRequestModel model = new OkHttpRequestModel();
        // Absolute wall-clock milliseconds; every other timing field is an offset from it. For
        // example, a start at 1,000,000 and a DNS end at 1,000,120 give dnsEnd = 120.
        model.callStart = System.currentTimeMillis();
        model.url = httpUrl.toString();

        RequestBody requestBody = request.body();
        if (requestBody != null) {
            // contentLength() may throw IOException. Because it runs first in this try, a throw
            // also leaves the content type and the header length unset.
            try {
                model.requestContentLength = requestBody.contentLength();
                MediaType mediaType = requestBody.contentType();
                if (mediaType != null) {
                    model.requestContentType = mediaType.toString();
                }
                Headers headers = request.headers();
                if (headers != null) {
                    model.requestHeaderLength = headers.byteCount();
                }
            } catch (IOException e) {
                Log.i(TAG, ErrorStackUtil.getCrashStack(e));
            }
        }

        // The model is stored before the network fields below are filled in, so other callbacks
        // can already find it while those fields are being written.
        logMap.put(call, model);

        final String netType = NetworkManager.getInstance().getNetType();
        model.netType = netType;

        // IP and DNS details are collected only when a network type was reported. DNS, subnet mask
        // and gateway additionally need API 21 or higher.
        if (!TextUtils.isEmpty(netType)) {
            model.ip = NetworkManager.getInstance().getIp();
            if (Build.VERSION.SDK_INT >= 21) {
                model.dns = NetworkManager.getInstance().getDNS();
                model.subnetMask = NetworkManager.getInstance().getSubnetMask();
                model.gateway = NetworkManager.getInstance().getGateWay();
            }
        }

        // Wi-Fi details are read only when the type is exactly "WiFi" and the SdkInitHelper flag
        // is false.
        if ("WiFi".equals(netType) && !SdkInitHelper.sJSRequestPermission) {
            model.ssid = NetworkManager.getInstance().getSSID();
            model.bssid = NetworkManager.getInstance().getBSSID();
            model.rssi = NetworkManager.getInstance().getRSSI();
        }
    }


    @Override
    public void dnsStart(Call call, String domainName) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        if (dns != null) {
            // Counts the lookup before it happens; dnsEnd later reads fromHttpDns for the same
            // resolution.
            dns.recordDns();
        }
        model.dnsStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        // Evaluates to false when there is no dns object, so the field is never null once DNS has
        // ended.
        model.fromHttpDns = dns != null && dns.fromHttpDns();
        model.targetIp = inetAddressList.toString();
        model.dnsEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.connectStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void secureConnectStart(Call call) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.secureConnectStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.secureConnectEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.connectEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        // Stored apart from connectEnd. httpMetrics reports connectFailed in place of connectEnd
        // whenever it is set.
        model.connectFailed = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.connectionAcquired = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.connectionReleased = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void requestHeadersStart(Call call) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.requestHeadersStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.requestHeadersEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void requestBodyStart(Call call) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.requestBodyStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.requestBodyEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseHeadersStart(Call call) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.responseHeadersStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        // Each response's headers overwrite the code. Location is kept only for redirect
        // responses, which is what checkOrIntercept needs.
        model.code = response.code();
        if (response.isRedirect()) {
            model.location = response.header("Location");
        }
        // The raw header string is kept here and parsed into a number only in httpMetrics.
        model.contentLength = response.header("Content-Length");
        model.contentType = response.header("Content-Type");
        model.responseHeadersEnd = System.currentTimeMillis() - model.callStart;

        Headers headers = response.headers();
        if (headers != null) {
            model.responseHeaderLength = headers.byteCount();
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.responseBodyStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.responseBodyEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void callEnd(Call call) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.callEnd = System.currentTimeMillis() - model.callStart;
        // When the redirect check passes, send is skipped and the model is left in logMap.
        if (checkOrIntercept(model, call)) {
            return;
        }
        // Marks the entry for reporting when there is no code, the code is outside 200–299, or the
        // call took 10000 ms or more. For example, 200 after 12000 ms gives true, and 204 after
        // 300 ms gives false. The null test comes first so that unboxing the code cannot throw.
        send(call, model.code == null || model.code < 200 || model.code >= 300 || model.callEnd >= 10000);
    }

    /**
     * Returns true when the response is a redirect that the client will follow,
     * so the metrics are reported with the final call instead.
     */
    private boolean checkOrIntercept(OkHttpRequestModel model, Call call) {
        // HttpUrl.get throws on a malformed URL. Any Throwable here is logged and the method
        // returns false.
        try {
            // Only 3xx codes that carry a non-empty Location header can count as followed.
            if (model.code == null || model.code < 300 || model.code > 399 || TextUtils.isEmpty(model.location)) {
                return false;
            }
            // 307 and 308 keep the original method, so only GET and HEAD requests count as
            // followed.
            if (model.code == 307 || model.code == 308) {
                String method = call.request().method();
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    return false;
                }
            }
            // A null getter or a null client falls through to the final return false.
            if (mClientGetter != null) {
                OkHttpClient client = mClientGetter.getClient();
                if (client != null) {
                    if (!client.followRedirects()) {
                        return false;
                    }
                    final HttpUrl oldHttpUrl = HttpUrl.get(model.url);
                    // resolve returns null when the Location cannot form an HTTP(S) URL.
                    final HttpUrl newHttpUrl = oldHttpUrl.resolve(model.location);
                    if (newHttpUrl == null) {
                        return false;
                    }
                    // The redirect counts as followed if the scheme is unchanged, or if the client
                    // allows scheme changes. For example, http to https with followSslRedirects
                    // off gives false.
                    if (oldHttpUrl.scheme().equals(newHttpUrl.scheme()) || client.followSslRedirects()) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (Throwable e) {
            Log.u(TAG + "_error", "check_redirect_error", e);
        }
        return false;
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        OkHttpRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.callFailed = System.currentTimeMillis() - model.callStart;
        // Only the exception message is kept, not its stack trace.
        model.errorMessage = ioe.getMessage();
        // Failures are always sent with report = true.
        send(call, true);
    }

    protected void send(Call call, boolean report) {
        // Removing the model before logging means it is emitted at most once, even if send is
        // reached twice for a call.
        OkHttpRequestModel model = logMap.remove(call);
        if (model == null) {
            return;
        }
        try {
            HttpUrl httpUrl = call.request().url();
            String host = httpUrl.host();
            // Host and path come from the call's current request, not from the stored model.url.
            httpMetrics(model, host, httpUrl.encodedPath(), report);

        } catch (Throwable e) {
            // Also catches a NumberFormatException from parsing Content-Length, in which case no
            // entry is logged.
            Log.u(TAG + "_error", "send_error", e);
        }
    }

    /**
     * Skips three kinds of request: the literal host, any URL whose string starts with
     * UELogHelper's URL, and any path starting with /stat/app/log. The prefix test on the full URL
     * string also matches longer paths and query strings under that URL.
     */
    public boolean ignoreUrls(HttpUrl httpUrl) {

        if ("119.29.29.29".equals(httpUrl.host())) {
            return true;
        }

        HttpUrl logHttpUrl = UELogHelper.getInstance().getHttpUrl();
        String testUrl = httpUrl.toString();
        if (testUrl.startsWith(logHttpUrl.toString())) {
            return true;
        }

        if (httpUrl.encodedPath().startsWith("/stat/app/log")) {
            return true;
        }
        return false;
    }

    private void httpMetrics(OkHttpRequestModel model, String host, String path, boolean report) {
        JSONObject entry = new JSONObject();
        JSONObject extra = new JSONObject();

        // hdns is 1 only when fromHttpDns is true. A null value, as when dnsEnd never ran, gives
        // 0.
        JsonUtil.putKVsIgnoreNull(extra,
                "hdns", model.fromHttpDns != null && model.fromHttpDns ? 1 : 0,
                "type", model.netType,
                "rssi", model.rssi,
                "ssid", model.ssid);

        JsonUtil.putKVsIgnoreNull(entry,
                "host", host,
                "path", path,
                "start", model.callStart,
                "dnsStart", model.dnsStart,
                "dnsEnd", model.dnsEnd,
                "connectStart", model.connectStart,
                "sslStart", model.secureConnectStart,
                "sslEnd", model.secureConnectEnd,
                "connectEnd", firstNotNull(model.connectFailed, model.connectEnd),
                "reqStart", model.requestHeadersStart,
                "reqEnd", firstNotNull(model.requestBodyEnd, model.requestHeadersEnd),
                "resStart", model.responseHeadersStart,
                "resEnd", firstNotNull(model.responseBodyEnd, model.responseHeadersEnd),
                "end", firstNotNull(model.callFailed, model.callEnd),
                "code", model.code,
                "error", model.errorMessage,
                "headerSent", model.requestHeaderLength,
                "bodySent", model.requestContentLength,
                "bodyReceived", TextUtils.isEmpty(model.contentLength) ? null : Long.parseLong(model.contentLength),
                "headerReceived", model.responseHeaderLength,
                "extra", extra);

        JSONObject logInfo = new JSONObject();
        JsonUtil.putKVsIgnoreNull(logInfo,
                "entry_key", "http_metrics",
                "entry_detail", entry);
        // report selects Log.u; otherwise the entry goes to Log.il.
        if (report) {
            Log.u(logInfo);
        } else {
            Log.il(logInfo);
        }
    }

    /**
     * Returns the first non-null argument, or null if all are null or the array itself is null.
     * For example, firstNotNull(null, 85L) returns 85.
     */
    private Object firstNotNull(Object... objs) {
        if (objs == null) {
            return null;
        }
        for (Object o : objs) {
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    private int getDnsCnt(String response) {
        if (response == null) {
            return 0;
        }
        return (response.split("\\.").length + 1) / 4;
    }

    /**
     * Timings are boxed Long values, so a phase that never ran stays null rather than 0. NON_NULL
     * makes Jackson omit such fields, but httpMetrics builds its JSON by hand.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class OkHttpRequestModel {

        public String url;
        /**
         * The only absolute timestamp in the model; every other Long timing is an offset from it.
         */
        public Long callStart;
        public Long dnsStart;
        public Long dnsEnd;
        public String targetIp;
        public Boolean fromHttpDns;
        public Long connectStart;
        public Long secureConnectStart;
        public Long secureConnectEnd;
        public Long connectEnd;
        public Long connectFailed;
        public Long connectionAcquired;
        public Long connectionReleased;
        public Long requestHeadersStart;
        public Long requestHeadersEnd;
        public Long requestBodyStart;
        public Long requestBodyEnd;
        public Long responseHeadersStart;
        public Long responseHeadersEnd;
        public Long responseBodyStart;
        public Long responseBodyEnd;
        public Long callEnd;
        public Long callFailed;

        public Integer code;
        public String location;
        /**
         * The raw Content-Length header; it may be null or empty.
         */
        public String contentLength;
        public String contentType;

        public String requestContentType;
        public Long requestContentLength;
        public Long requestHeaderLength;
        public Long responseHeaderLength;

        public String errorMessage;
        public String ssid;
        public String bssid;
        public String ip;
        public Integer rssi;
        public String netType;
        public String dns;
        public String subnetMask;
        public String gateway;

    }

    /**
     * Lets checkOrIntercept read the current client's followRedirects and followSslRedirects
     * settings.
     */
    public interface ClientGetter {
        OkHttpClient getClient();
    }

}
