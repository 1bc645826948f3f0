/*
 * Gets the application from CrashCaptureTest.start, then initializes ApplicationUtil,
 * SharedPreferenceUtil and UELogHelper on it in that order.
 */
package com.evsafen.sdk;

import android.app.Application;

import com.evsafen.sdk.errors.CrashCaptureTest;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.SharedPreferenceUtil;

/**
 * The app's start as far as these tests need it: the parts of SdkInitHelper.init (id 2 of
 * ProvideMethod) these jobs rest on, with the build's values.
 */
public final class SdkSvcStart {
    private SdkSvcStart() {
    }

    public static Application run() {
        Application app = CrashCaptureTest.start();
        ApplicationUtil.init(app);
        SharedPreferenceUtil.init(app);
        // The 10000 interval and the log URL match sUELogSendTimeInterval and
        // sUELogReleaseRemoteUrl in SdkStart.
        UELogHelper.init(app, true, 10000, "https://log.example/stat/app/log/v2", true, false);
        return app;
    }
}
