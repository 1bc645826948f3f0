/*
 * Performs the SDK's main setup when the application is created, driven by the static flags and
 * strings in this class, which must be assigned before init runs. init first initializes shared
 * utilities, then installs a replacement OkHttp client whose builder gains optional
 * client-certificate TLS, HTTP DNS and network logging, plus a UELog interceptor in every case. It
 * then selects the Log implementation and initializes UELog with collectors that add session,
 * BSSID and recovery data. Finally it registers page, connectivity and crash listeners. Some steps
 * are queued through QUtil.shadowRun, mainIdle and shadowIdle rather than run inline.
 */
package com.evsafen.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.errors.UncaughtExceptionManager;
import com.evsafen.sdk.network.ClientAuthenticationSocketFactory;
import com.evsafen.sdk.network.HttpDns;
import com.evsafen.sdk.network.LazySSLSocketFactory;
import com.evsafen.sdk.network.NetBroadcastReceiver;
import com.evsafen.sdk.network.NetworkManager;
import com.evsafen.sdk.network.NetworkMonitorInterceptor;
import com.evsafen.sdk.network.OkHttpEventListener;
import com.evsafen.sdk.network.TrafficControlGlobalInterceptor;
import com.evsafen.sdk.network.UELogInterceptor;
import com.evsafen.sdk.network.EvsafenDns;
import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.recovery.RecoveryModelManager;
import com.evsafen.sdk.tool.AppFirstLaunchRecorder;
import com.evsafen.sdk.tool.PageRecorder;
import com.evsafen.sdk.tool.StorageMonitorManager;
import com.evsafen.sdk.uelog.SessionManager;
import com.evsafen.sdk.uelog.UELogCompat;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ActivityStackInitHelper;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.LogShopImpl;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.SharedPreferenceUtil;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitHelper {
    public static final String TAG = "SdkInitHelper";
    public final static int XN = 2;

    public static boolean sEnableGlobalTrafficControl = false;
    public static boolean sEnableNetworkWMonitorLog = false;
    public static boolean sEnableNetworkDetailLog = false;
    /**
     * When true, LocationInitHelper installs none of its location hooks and the collector below
     * omits bssid.
     */
    public static boolean sJSRequestPermission = false;
    public static boolean sHttpDnsEnable = false;
    /**
     * Passed as-is to HttpDns.init when HTTP DNS is enabled.
     */
    public static int sHttpDnsWaitMs;
    public static int sHttpDnsLogPercent = 0;
    public static String sHttpDnsId;
    public static String sHttpDnsKey;
    public static String sHttpDnsAppKey;
    public static boolean sEnableClientAuthentication = false;
    /**
     * Must be "Shop" or "Default": null makes the switch in init throw NullPointerException, and
     * any other string throws IllegalStateException.
     */
    public static String sLogImpl;
    public static String sUELogReleaseRemoteUrl;
    public static boolean sEnableJSLog = false;
    public static long sUELogSendTimeInterval;
    public static String sLogCrType;
    public static int sLogCrDirSize;
    public static boolean sEnableRecoveryModel = false;
    public static boolean sEnableStorageMonitor = false;
    // 存储空间告警是否需要启动提醒
    public static boolean sStorageMonitorConfirm = true;
    public static boolean sLocalLogEnableCompression = false;
    public static boolean sLocalLogEnableEncryption = false;

    public static void setHttpDnsEnable(boolean httpDnsEnable) {
        sHttpDnsEnable = httpDnsEnable;
    }

    /**
     * Handed to ClientAuthenticationSocketFactory.setSHA256Trust near the start of init, before
     * the OkHttp client is replaced.
     */
    public static final String[] SERVER_CRTS = {
            "2189a35f6c0efbb747456cf2e0c974787ed343d122584bf4efff97d2900c0a3f",
            "b696fbac9abab498fe419196a089715f8572432a9168d424f440166b7972649c"};

    @OnApplicationCreate
    public static void init(final Application application) {

        Log.i("OnApplicationCreate", String.format(
                "SdkInitHelper: TRAFFIC_CONTROL=%s CLIENT_AUTHENTICATION=%s LOG=%s UELOG=%s",
                sEnableGlobalTrafficControl,
                sEnableClientAuthentication,
                sLogImpl,
                sEnableJSLog));
        ApplicationUtil.init(application);
        ClientAuthenticationSocketFactory.setSHA256Trust(SERVER_CRTS);
        final Context context = application.getApplicationContext();
        AppStateUtil.init(application);
        application.registerActivityLifecycleCallbacks(ActivityStackInitHelper.init());
        SharedPreferenceUtil.init(application);

        QUtil.shadowRun(new Runnable() {
            @Override
            public void run() {
                // Called only for its side effect; its result is ignored.
                AppFirstLaunchRecorder.isAppFirstLaunch();
            }
        }, "AppFirstLaunchRecorder");

        if (sEnableGlobalTrafficControl) {
            TrafficControlGlobalInterceptor.init();
        }

        OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                // The current client's SSLSocketFactory and a Callable that builds the
                // client-authentication factory are both given to LazySSLSocketFactory, which
                // becomes this builder's factory.
                if (sEnableClientAuthentication) {
                    SSLSocketFactory sslSocketFactory = OkHttpClientProvider.getOkHttpClient().sslSocketFactory();
                    final LazySSLSocketFactory factory = new LazySSLSocketFactory(sslSocketFactory, new Callable<SSLSocketFactory>() {
                        @Override
                        public SSLSocketFactory call() throws Exception {
                            return ClientAuthenticationSocketFactory.createClientAuthenticationSSLSocketFactory();
                        }
                    });
                    builder.sslSocketFactory(factory);
                    // preCreateDelegate is queued for main-thread idle and then for shadow idle,
                    // so the delegate is built ahead of first use rather than inside replace.
                    QUtil.mainIdle(new Runnable() {
                        @Override
                        public void run() {
                            QUtil.shadowIdle(new Runnable() {
                                @Override
                                public void run() {
                                    factory.preCreateDelegate();
                                }
                            }, "PreviewSSL");
                        }
                    }, "SSLOrder");

                }

                // Stays null when HTTP DNS is disabled or its setup throws; the event listener
                // below then receives null.
                EvsafenDns dns = null;
                if (sHttpDnsEnable) {
                    // Any Throwable from setup is logged, and builder.dns is then not called.
                    try {
                        HttpDns.init(context, sHttpDnsWaitMs);
                        dns = new EvsafenDns();
                        builder.dns(dns);
                    } catch (Throwable e) {
                        Log.e("HTTP_DNS_INIT_ERROR", ErrorStackUtil.getCrashStack(e));
                    }
                }

                // Detail logging takes precedence: when both flags are true, only the event
                // listener is installed, not NetworkMonitorInterceptor.
                if (sEnableNetworkDetailLog) {
                    // The ClientGetter fetches the provider's client each time it is asked,
                    // instead of holding one captured during build.
                    builder.eventListener(new OkHttpEventListener(dns, new OkHttpEventListener.ClientGetter() {
                        @Override
                        public OkHttpClient getClient() {
                            return OkHttpClientProvider.getOkHttpClient();
                        }
                    }));
                } else if (sEnableNetworkWMonitorLog) {
                    builder.addInterceptor(new NetworkMonitorInterceptor());
                }

                // Added in every configuration, after NetworkMonitorInterceptor whenever that one
                // is added.
                builder.addInterceptor(new UELogInterceptor());

                return builder.build();
            }
        });

        // "Shop" has no break: it sets LogShopImpl and falls through to the break of "Default".
        switch (sLogImpl) {
            case "Shop":
                Log.setImpl(new LogShopImpl());
            case "Default":
                break;
            default:
                throw new IllegalStateException(String.format("接收到错误的UELog配置 %s，请确认\"BASE_UELOG_STRATEGY\"是否配置正确", sLogImpl));
        }

        // A production environment uses sUELogReleaseRemoteUrl; any other environment uses the
        // fixed stat-host address.
        UELogHelper.init(context, sEnableJSLog, sUELogSendTimeInterval,
                GlobalEnv.isProduct() ? sUELogReleaseRemoteUrl : "http://ms.stat-host.example/stat/app/log/v2",
                sLocalLogEnableCompression, sLocalLogEnableEncryption);

        // A JSONException from the session put also skips bssid; the exception is printed and the
        // entry is sent without those keys.
        UELogHelper.addUELogDataCollector(new UELogHelper.UELogDataCollector() {
            @Override
            public void addNativeKV(JSONObject data) {
                try {
                    data.put("session", SessionManager.getInstance().getSession());
                    if (!sJSRequestPermission) {
                        data.put("bssid", NetworkManager.getInstance().getBSSID());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        UELogCompat.setCRErrorHelper(sLogCrType, sLogCrDirSize);

        if (sEnableRecoveryModel) {
            RecoveryModelManager.getInstance().registerCrashTimeCleaner();
            UELogHelper.addUELogDataCollector(new UELogHelper.UELogDataCollector() {
                // count drops only on calls where the gid environment value is non-empty, and once
                // it is below zero nothing is added. Example: with gid set, calls 1 to 31 add
                // recovery_code as count goes from 30 to -1, and call 32 returns early. Without
                // gid, every call adds it.
                int count = 30;

                @Override
                public void addNativeKV(JSONObject data) {
                    if (count < 0) {
                        return;
                    }

                    if (!TextUtils.isEmpty(GlobalEnv.getEnvironment("gid"))) {
                        count--;
                    }
                    try {
                        data.put("recovery_code", RecoveryModelManager.getInstance().getRecoveryCode());
                    } catch (Exception e) {
                        Log.e(TAG, ErrorStackUtil.getCrashStack(e));
                    }
                }
            });

        }

        // Both must be true; sStorageMonitorConfirm starts as true, so unless it is changed,
        // sEnableStorageMonitor alone decides.
        if (sEnableStorageMonitor && sStorageMonitorConfirm) {
            QUtil.shadowRun(new Runnable() {
                @Override
                public void run() {
                    StorageMonitorManager.getInstance().init();
                }
            }, "StorageMonitorManager");
        }

        PageRecorder.inst().registerActivityRecorder(application);

        // The receiver is registered on the application context for CONNECTIVITY_ACTION
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new NetBroadcastReceiver(), filter);
        // Each uncaught exception's crash map gets the current session, the same value the UELog
        // collector above adds under "session".
        UncaughtExceptionManager.addExceptionListener(new UncaughtExceptionManager.OnExceptionListener() {
            @Override
            public void onUncaughtException(Thread thread, Throwable e, Map<String, String> crash) {
                crash.put("session", SessionManager.getInstance().getSession());
            }
        });
    }

}
