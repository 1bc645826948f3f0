/*
 * Holds static startup settings read by `RnxAdrInitHelper` and other startup code. On application
 * creation it stores the Application and initializes `SoLoader`, loads the same native library
 * `RnxAdrInitHelper` loads, and loads one font.
 */
package com.obdetro.react.init;

import android.app.Application;

import com.facebook.soloader.SoLoader;
import com.obdetro.tool.font.ReactFontManagerWrapper;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.io.IOException;

public class RnxInitHelper {

    /**
     * Must be non-empty before `RnxAdrInitHelper.onCreate` runs, or that method throws.
     */
    public static String mainProjectId;
    public static String defaultJSMode;
    public static String betaJSBranch;
    public static int splashImageId;
    public static boolean enableV8;
    public static boolean backTimerEnable;
    public static boolean enableBlockCrash;
    public static boolean enableBlockMonitor;
    public static boolean keepScreenOn;
    public static boolean preInitX5;
    public static String scheme;

    /**
     * Set in `onCreate`; `RnxAdrInitHelper.initBackgroundState` dereferences it, so this
     * `onCreate` must run first.
     */
    public static Application application;

    @OnApplicationCreate
    public static void onCreate(Application application) {

        BGLogger.getInstance().init();
        RnxInitHelper.application = application;
        try {
            SoLoader.init(application, 32);
        } catch (IOException e) {
            // A `SoLoader` failure is rethrown unchecked, so application startup stops here.
            throw new RuntimeException(e);
        }

        QUtil.traceBegin("proscheLoadSo");
        System.loadLibrary("porsche");
        QUtil.traceEnd();

        ReactFontManagerWrapper.getInstance().loadFont(
                application.getApplicationContext(), "beeswax-camera-0.0.1", null);
    }

}
