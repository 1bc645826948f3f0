package com.obdetro.react.bdmap;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.obdetro.react.modules.roughlocation.BCNLog;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Start-up of the Baidu map part: initialises the map SDK once, and starts the beacon log when the
 * build enables it.
 */
public class BDMapInitHelper {

    /**
     * Set by the generated AssignAcceptProp before the start-up methods run; turns on the
     * per-minute beacon diagnostics of BCNLog.
     */
    public static boolean enableBeaconLog = false;

    private static final AtomicBoolean sSDKInited = new AtomicBoolean(false);

    @OnApplicationCreate
    public static void init(Application application) {
        initBDSDK(application);
        // Read only here; setting the flag after this call starts nothing.
        if (enableBeaconLog) {
            BCNLog.start();
        }
    }

    /**
     * Every map view calls this before it creates a map, so only the first call initialises the
     * SDK.
     */
    public static void initBDSDK(Application application) {
        // Only the caller that turns false into true initialises, even when callers race.
        if (sSDKInited.compareAndSet(false, true)) {
            SDKInitializer.initialize(application);
        }
    }
}
