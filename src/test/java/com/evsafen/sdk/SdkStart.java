package com.evsafen.sdk;

import android.app.Application;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.update.OriginUpdateInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DeviceIdInitHelper;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's start for these tests (until the app's own start compiles): the flags as
 * AssignAcceptProp sets them, then the SDK's start-up helpers in ProvideMethod's order.
 */
public final class SdkStart {
    private SdkStart() {
    }

    public static Application run() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalEnvInitHelper.sPid = "80082";
        GlobalEnvInitHelper.sVid = "8010025";
        GlobalEnvInitHelper.variantName = "release";
        GlobalEnvInitHelper.init(app);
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
}
