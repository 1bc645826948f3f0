/*
 * Times every OkHttp call that passes through this interceptor and reports the duration to
 * WmonitorUtils under METRIC_NAME. intercept measures wall-clock time around chain.proceed; a
 * thrown IOException is reported with duration -1 and then rethrown unchanged. saveMonitorLog
 * skips requests to UELogHelper's URL, then posts the report to the main handler. There it builds
 * a JSON summary of host plus path, network type, response code and any ExtraMessage tag. Fast
 * successes send only that summary, while slow or failed calls also carry a detail object.
 */
package com.evsafen.sdk.network;

import android.text.TextUtils;

import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.errors.util.WiFiUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMonitorInterceptor implements Interceptor {
    public static final String METRIC_NAME = "network_request_duration";
    private static final String NETWORK_MONITOR_EXTRA_TAG = "network";

    @Override
    public Response intercept(Chain chain) throws IOException {
        long t1 = System.currentTimeMillis();
        Request request = chain.request();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // No response exists here, so the code field is left out, and the exception routes the
            // report to the detail branch.
            saveMonitorLog(request, null, e, -1);
            throw e;
        }
        long t2 = System.currentTimeMillis();
        // response.request() is the request that produced this response, which can differ from the
        // one passed in, for example after a redirect.
        saveMonitorLog(response.request(), response, null, t2 - t1);
        return response;
    }

    public static void putExtraMessage(Request.Builder builder, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Stored as a tag keyed by ExtraMessage.class; an empty or null message adds nothing, and
        // a later call on the same builder replaces the earlier tag.
        builder.tag(ExtraMessage.class, new ExtraMessage(message));
    }

    private static void saveMonitorLog(final Request request, final Response response, final Exception e, final long t) {
        // Requests whose URL equals UELogHelper's reporting URL are not recorded at all.
        if (request.url().equals(UELogHelper.getInstance().getHttpUrl())) {
            return;
        }
        final String host = request.url().host();
        // The rest runs later on the main thread, off the thread running the call; request,
        // response and exception are captured as final parameters.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                String url = host + request.url().encodedPath();
                String networkType;
                // Each listed code maps to a label; 6 and any other unlisted code become UNKNOWN.
                switch (NetworkUtils.getCurrentNetType()) {
                    case 0:
                        networkType = "NULL";
                        break;
                    case 1:
                        networkType = "WIFI";
                        break;
                    case 2:
                        networkType = "2G";
                        break;
                    case 3:
                        networkType = "3G";
                        break;
                    case 4:
                        networkType = "4G";
                        break;
                    case 5:
                        networkType = "ETHERNET";
                        break;
                    case 7:
                        networkType = "5G";
                        break;
                    default:
                        networkType = "UNKNOWN";
                }
                JSONObject jsonObject = new JSONObject();

                // A JSONException part-way keeps the fields already put, and the report is still
                // sent.
                try {
                    jsonObject.put("url", url);
                    jsonObject.put("networkType", networkType);
                    if (response != null) {
                        jsonObject.put("code", response.code());
                    }
                    ExtraMessage message = request.tag(ExtraMessage.class);
                    if (message != null) {
                        // JSONObject writes this value through its toString, which yields the raw
                        // message.
                        jsonObject.put("extraMessage", message);
                    }
                } catch (JSONException ex) {

                }
                // Example: a success in 150 ms sends the summary alone; a success in 350 ms, or
                // any failure (t is then -1), also sends detailObject.
                if (e == null && t <= 200) {
                    WmonitorUtils.average(METRIC_NAME, t, jsonObject, null);
                } else {
                    JSONObject detailObject = new JSONObject();
                    if (e != null) {
                        try {
                            detailObject.put("errMessage", e.getMessage());
                            StackTraceElement[] elements;
                            try {
                                elements = e.getStackTrace();
                            } catch (NullPointerException npe) {
                                //获取堆栈时可能抛出空指针异常
                                npe.printStackTrace();
                                elements = new StackTraceElement[0];
                            }
                            StringBuilder sb = new StringBuilder();
                            // Each frame is followed by CRLF; an empty trace is recorded as "no
                            // stacktrace".
                            if (elements.length > 0) {
                                for (StackTraceElement element : elements) {
                                    sb.append(element.toString()).append("\r\n");
                                }
                            } else {
                                sb.append("no stacktrace");
                            }
                            detailObject.put("errStackTrace", sb.toString());
                        } catch (JSONException ex) {

                        }
                    }

                    try {
                        detailObject.put("query", request.url().encodedQuery());
                        if ("WIFI".equals(networkType)) {
                            // SSID and RSSI are added only when the type resolved to WIFI;
                            // appending "" turns a null SSID into the text "null".
                            detailObject.put("ssid", WiFiUtils.getSSID(ApplicationUtil.getApplication()) + "");
                            detailObject.put("rssi", WiFiUtils.getRssi(ApplicationUtil.getApplication()));
                        }
                    } catch (JSONException ex) {

                    }
                    WmonitorUtils.average(METRIC_NAME, t, jsonObject, detailObject);
                }
            }
        });


    }

    /**
     * Gives the tag its own type, so request.tag(ExtraMessage.class) finds only messages set
     * through putExtraMessage.
     */
    private static class ExtraMessage {
        private final String message;

        private ExtraMessage(String messages) {
            this.message = messages;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
