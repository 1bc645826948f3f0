/*
 * Application that adds a request-host logging interceptor to the OkHttp client built through
 * OkHttpClientProvider and supplies the splash image resource. The config key enableRequestHostLog
 * switches the logging on or off.
 */
package com.garronix.school;

import com.obdetro.kit.application.RNXBaseApplication;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Application
 */
public class MainApplication extends RNXBaseApplication {


    /**
     * Read by the interceptor on each request, so a config change takes effect without rebuilding
     * the client; enable is the fallback value passed to getStringConfig.
     */
    private String enableRequestHostLog = "enable";

    @Override
    public void onCreate() {
        super.onCreate();

        enableRequestHostLog = ConfigCenter.getInstance().getStringConfig("enableRequestHostLog", "enable");

        ConfigCenter.getInstance().registConfigChangeListener(new ConfigCenter.ConfigChangeListener() {
            @Override
            public void onConfigChange() {
                enableRequestHostLog = ConfigCenter.getInstance().getStringConfig("enableRequestHostLog", "enable");
            }
        });
        OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Any value other than enable, ignoring case, turns logging off; the
                        // request always proceeds unchanged.
                        if ("enable".equalsIgnoreCase(enableRequestHostLog)) {
                            if (chain.request().url() != null) {
                                Log.u("okhttp_request_host", chain.request().url().host());
                            }
                        }

                        return chain.proceed(chain.request());
                    }
                });
                return builder.build();
            }
        });

    }



    @Override
    public int getSplashImageId() {
        return R.drawable.launchimage;
    }


}
