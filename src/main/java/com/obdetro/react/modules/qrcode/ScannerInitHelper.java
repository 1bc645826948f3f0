/*
 * Queues a runnable with QUtil.shadowIdle at application creation, under the name
 * ScannerCheckAndUpdate, that calls SoUpdateUtils.checkAndUpdate and then removes leftover videos
 * through VideoCaptureUtil.
 */
package com.obdetro.react.modules.qrcode;

import android.app.Application;

import com.obdetro.react.utils.videocapture.VideoCaptureUtil;
import com.evsafen.soupdate.SoUpdateUtils;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;

public class ScannerInitHelper {

    @OnApplicationCreate
    public static void onCreate(final Application application) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SoUpdateUtils.checkAndUpdate(application);
                VideoCaptureUtil.delWasteVideo();
            }
        };
        QUtil.shadowIdle(runnable, "ScannerCheckAndUpdate");
    }



}
