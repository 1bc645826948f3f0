/*
 * Records per-call timings the same way as OkHttpEventListener, but tracks every call with no URL
 * filter. It reads network details through NetworkUtils and serializes the whole model with
 * Jackson under the "quic_log" tag. callStart stores a QuicRequestModel in a static map, and each
 * later callback fills in an offset field. callEnd and callFailed both call sendLog, which removes
 * the entry and logs it. There is no redirect check and no split between report and info logging,
 * and failures keep a full stack trace.
 */
package com.evsafen.sdk.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class QuicEventListener extends EventListener {

    private static final String TAG = "quic_log";

    /**
     * A separate static map from OkHttpEventListener's, shared by every instance of this class.
     * Entries are removed only in sendLog.
     */
    private static Map<Call, QuicRequestModel> logMap = new ConcurrentHashMap<>();
    /**
     * May be null; each use checks for that.
     */
    private EvsafenDns dns;

    public QuicEventListener(EvsafenDns dns) {
        this.dns = dns;
    }

    @Override
    public void callStart(Call call) {
        // No ignoreUrls check is made, so every call through this listener gets a model.
        QuicRequestModel model = new QuicRequestModel();
        model.callStart = System.currentTimeMillis();
        model.url = call.request().url().toString();
        // Stored before the network fields are filled in, so later callbacks can find the model
        // right away.
        logMap.put(call, model);

        Context context = ApplicationUtil.getContext();
        final String netType = NetworkUtils.getCurrentNetType(context);
        model.netType = netType;

        // IP and DNS details are collected only when a network type was reported. DNS, subnet mask
        // and gateway additionally need API 21 or higher; the DNS and gateway lists are flattened
        // with list2String.
        if (!TextUtils.isEmpty(netType)) {
            model.ip = NetworkUtils.getIpAddress(true);
            if (Build.VERSION.SDK_INT >= 21) {
                model.dns = NetworkUtils.list2String(NetworkUtils.getDNS(context));
                model.subnetMask = NetworkUtils.getSubnetMask(context);
                model.gateway = NetworkUtils.list2String(NetworkUtils.getGateway(context));
            }
        }

        // Wi-Fi details are read only when the type is exactly "WiFi" and the SdkInitHelper flag
        // is false.
        if ("WiFi".equals(netType) && !SdkInitHelper.sJSRequestPermission) {
            model.ssid = NetworkUtils.getSSID(context);
            model.bssid = NetworkUtils.getBSSID(context);
            model.rssi = NetworkUtils.getRssi(context);
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        if (dns != null) {
            // Counts the lookup before it runs; dnsEnd reads fromHttpDns afterwards.
            dns.recordDns();
        }
        model.dnsStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        // False when there is no dns object.
        model.fromHttpDns = dns != null && dns.fromHttpDns();
        model.targetIp = inetAddressList.toString();
        model.dnsEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.connectStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void secureConnectStart(Call call) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.secureConnectStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.secureConnectEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.connectEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        // Unlike in OkHttpEventListener, connectFailed and connectEnd are serialized as two
        // separate fields rather than merged.
        model.connectFailed = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.connectionAcquired = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.connectionReleased = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void requestHeadersStart(Call call) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.requestHeadersStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.requestHeadersEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void requestBodyStart(Call call) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.requestBodyStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.requestBodyEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseHeadersStart(Call call) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.responseHeadersStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        // Overwritten by each response's headers. Location is kept only for redirect responses.
        model.code = response.code();
        if (response.isRedirect()) {
            model.location = response.header("Location");
        }
        // Kept as the raw header string and never parsed, so a malformed value cannot stop the
        // log.
        model.contentLength = response.header("Content-Length");
        model.contentType = response.header("Content-Type");
        model.responseHeadersEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseBodyStart(Call call) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.responseBodyStart = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.responseBodyEnd = System.currentTimeMillis() - model.callStart;
    }

    @Override
    public void callEnd(Call call) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.callEnd = System.currentTimeMillis() - model.callStart;
        // Every completed call is logged, whatever its status code or duration.
        sendLog(call);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        QuicRequestModel model = logMap.get(call);
        if (model == null) {
            return;
        }
        model.callFailed = System.currentTimeMillis() - model.callStart;

        // Captures the full stack trace as text. The finally block closes both writers even if
        // printing fails, and in that case errorMessage stays null.
        PrintWriter pw = null;
        StringWriter sw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            ioe.printStackTrace(pw);
            model.errorMessage = sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pw != null) {
                    pw.close();
                }
                if (sw != null) {
                    sw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not capturing the stack trace succeeded.
        sendLog(call);
    }

    private void sendLog(Call call) {
        // Removing the entry first means each call is logged at most once.
        QuicRequestModel model = logMap.remove(call);
        if (model == null) {
            return;
        }
        try {
            // NON_NULL drops phases that never ran; for example, a call without TLS has no
            // secureConnectStart key. If Jackson throws JsonProcessingException, the entry is
            // discarded without logging.
            Log.u(TAG, ObjectMapperProvider.getObjectMapper().writeValueAsString(model));
        } catch (JsonProcessingException e) {
        }
    }

    /**
     * Same fields as OkHttpRequestModel except the request content type and the request and
     * response size fields. It is serialized directly by Jackson.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QuicRequestModel {

        public String url;
        /**
         * The only absolute timestamp in the model; other timings are offsets from it.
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
        public String contentLength;
        public String contentType;

        /**
         * Holds the full printed stack trace of the failure, not just the message.
         */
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

}
