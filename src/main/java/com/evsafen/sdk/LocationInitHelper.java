/*
 * Attaches the device's current location string to outgoing log data and HTTP requests once the
 * application starts. init, marked OnApplicationCreate, queues its work through QUtil.shadowRun
 * instead of running it inline. When SdkInitHelper.sJSRequestPermission is false, that work
 * registers the LocationFetcher singleton as an app-state listener, adds a UELog collector that
 * writes the location under "gps", and replaces the shared OkHttp client with one that adds a
 * "ws_gps" header.
 */
package com.evsafen.sdk;

import android.app.Application;

import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.uelogutil.ULStringUtils;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInitHelper {
    @OnApplicationCreate
    public static void init(final Application application) {
        QUtil.shadowRun(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the queued task runs, not when init is called, so it must
                // be set by then; when it is true nothing in this method is installed.
                if (!SdkInitHelper.sJSRequestPermission) {
                    AppStateUtil.addAppStateListener(LocationFetcher.getInstance(application.getApplicationContext()));
                    UELogHelper.addUELogDataCollector(new UELogHelper.UELogDataCollector() {
                        @Override
                        public void addNativeKV(JSONObject data) {
                            try {
                                // A JSONException is swallowed, so that log entry simply lacks the
                                // gps key.
                                data.put("gps", LocationFetcher.getLocationString());
                            } catch (JSONException e) {
                            }
                        }
                    });
                    OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
                        @Override
                        public OkHttpClient replace(OkHttpClient.Builder builder) {
                            return builder.addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    // The location is read on each request, so every call carries
                                    // the latest value; nullToEmpty is needed because OkHttp's
                                    // addHeader rejects a null value.
                                    return chain.proceed(chain.request().newBuilder()
                                            .addHeader("ws_gps", ULStringUtils.nullToEmpty(LocationFetcher.getLocationString()))
                                            .build());
                                }
                            }).build();
                        }
                    });
                }
            }
        }, "LocationInitHelper");
    }
}
