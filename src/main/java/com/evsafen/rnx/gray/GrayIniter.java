/*
 * Starts a new gray-release supporter through the OnApplicationCreate hook when the application is
 * created.
 */
package com.evsafen.rnx.gray;

import android.app.Application;

import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class GrayIniter {
    @OnApplicationCreate
    public static void init(Application context) {
        new BackendGrayPublishSupporter().init();
    }
}
