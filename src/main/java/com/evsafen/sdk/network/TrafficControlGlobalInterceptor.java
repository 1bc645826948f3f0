/*
 * Throttles requests on the client held by OkHttpClientProvider while a static switch is on.
 * Requests without the Essential-Request header are held for five seconds and then failed, and
 * turning the switch on also cancels such calls that are already running. init must run first to
 * add the interceptor to the provider's client; triggerTrafficControl then flips the switch for
 * all requests.
 */
package com.evsafen.sdk.network;

import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TrafficControlGlobalInterceptor implements Interceptor {
    public static final String NETWORK_ESSENTIAL_REQUEST_HEADER = "Essential-Request";//必要请求，不会走流控。
    /**
     * Shared by every interceptor instance; written only by triggerTrafficControl.
     */
    private static boolean sIsNetworkTrafficControlEnable = false;

    public static void triggerTrafficControl(boolean triggerTrafficControl) {
        sIsNetworkTrafficControlEnable = triggerTrafficControl;
        if (!triggerTrafficControl) {
            return;
        }
        OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();
        // Only running calls are cancelled here; queued calls reach intercept when they start and
        // are held there instead.
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            String essentialRequest = call.request().header(NETWORK_ESSENTIAL_REQUEST_HEADER);
            // Any value of the header, even an empty one, marks a call as essential.
            if (essentialRequest != null) {
                continue;
            }
            call.cancel();
        }
    }

    public static void init() {
        OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                // The provider's builder is rebuilt with this interceptor added alongside its
                // existing setup.
                return builder.addInterceptor(new TrafficControlGlobalInterceptor()).build();
            }
        });
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (sIsNetworkTrafficControlEnable) {
            String header = request.header(NETWORK_ESSENTIAL_REQUEST_HEADER);
            if (header == null) {
                try {
                    // The IOException leaves the try block because the catch only takes
                    // InterruptedException, so a non-essential request fails after 5000 ms.
                    Thread.sleep(5000);
                    throw new IOException("Network traffic control timeout after " + 5000 + " ms");
                } catch (InterruptedException e) {
                }
            }
        }
        return chain.proceed(request);
    }
}
