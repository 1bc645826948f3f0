/*
 * Runs DebugButton.initialize when the application is created, but only when GlobalEnv reports a
 * non-product build, so product builds never create the button.
 */
package com.obdetro.debugbutton;

import android.app.Application;

import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

/**
 * 框架初始化方法API
 */
public class DebugButtonInitHelper {

    /**
     * 调用初始化方法接口
     */
    @OnApplicationCreate
    public static void init(Application application) {
        if (!GlobalEnv.isProduct()) {
            DebugButton.getInstance().initialize(application);
        }
    }

}
