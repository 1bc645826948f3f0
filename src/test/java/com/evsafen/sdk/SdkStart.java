/*
 * Resets process-wide state left by earlier tests, then configures and starts the SDK on the
 * current Robolectric application. Static singletons and cached system services are nulled by
 * reflection, PageRecorder's callback field on its single instance is nulled, and FileProvider's
 * static cache is emptied. Only then are the global flags assigned and the init helpers called,
 * with each flag set before the init that follows it.
 */
package com.evsafen.sdk;

import android.app.Application;

import androidx.core.content.FileProvider;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.errors.util.WiFiUtils;
import com.evsafen.sdk.network.DownloadTool;
import com.evsafen.sdk.network.NetworkManager;
import com.evsafen.sdk.tool.PageRecorder;
import com.evsafen.sdk.update.DownLoadManager;
import com.evsafen.sdk.update.OriginUpdateInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DeviceIdInitHelper;
import com.evsafen.sdk.utils.NetworkUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's start for these tests: the flags as
 * AssignAcceptProp sets them, then the SDK's start-up helpers in ProvideMethod's order. The host
 * makes a new Application for each test, so the process-wide objects bound to the previous one are
 * let go first, as a new process would have none.
 */
public final class SdkStart {
    private SdkStart() {
    }

    public static Application run() throws ReflectiveOperationException {
        // mActivityLifecycleCallback is an instance field, so the PageRecorder instance is passed
        // as owner; the other fields are static and take null.
        clear(PageRecorder.inst(), PageRecorder.class, "mActivityLifecycleCallback");
        clear(null, NetworkManager.class, "instance");
        clear(null, DownloadTool.class, "sInstance");
        clear(null, DownLoadManager.class, "instance");
        clear(null, EncryptionHelper.class, "sInstance");
        clear(null, NetworkUtils.class, "sConnectManager");
        clear(null, WiFiUtils.class, "sWifiManager");
        // The map is emptied in place rather than the field nulled, so the static field keeps the
        // same map object.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Taken after the resets so every helper below binds to this test's application.
        Application app = RuntimeEnvironment.getApplication();
        GlobalEnvInitHelper.sPid = "80082";
        GlobalEnvInitHelper.sVid = "8010025";
        GlobalEnvInitHelper.variantName = "release";
        GlobalEnvInitHelper.init(app);
        // All SdkInitHelper flags are assigned before SdkInitHelper.init runs on the application.
        SdkInitHelper.sEnableGlobalTrafficControl = false;
        SdkInitHelper.sEnableClientAuthentication = true;
        SdkInitHelper.sLogImpl = "Default";
        SdkInitHelper.sEnableJSLog = true;
        SdkInitHelper.sUELogSendTimeInterval = 10000;
        SdkInitHelper.sUELogReleaseRemoteUrl = "https://log.example/stat/app/log/v2";
        SdkInitHelper.sLocalLogEnableCompression = true;
        SdkInitHelper.sEnableNetworkWMonitorLog = true;
        SdkInitHelper.sLogCrType = "STRIP";
        SdkInitHelper.sLogCrDirSize = -1;
        SdkInitHelper.sHttpDnsEnable = true;
        SdkInitHelper.sHttpDnsWaitMs = 1000;
        SdkInitHelper.init(app);
        ApplicationUtil.init(app);
        DeviceIdInitHelper.init(app);
        OriginUpdateInitHelper.init(app);
        return app;
    }

    /**
     * A renamed or missing field makes getDeclaredField throw NoSuchFieldException, which fails
     * the test start instead of skipping the reset.
     */
    private static void clear(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, null);
    }
}
