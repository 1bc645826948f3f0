/*
 * Registers a MiNotifyJs listener with the message center when the application is created, running
 * the registration through QUtil.rnxRun under the MiPushModule tag.
 */
package com.evsafen.rnx.mipushmodule;

import android.app.Application;

import com.garronix.pushcenter.MessageCenter;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;

public class PushInitHelper {
    @OnApplicationCreate
    public static void init(Application application) {
        QUtil.rnxRun(new Runnable() {
            @Override
            public void run() {
                MessageCenter.getInstance().addPushListener(new MiNotifyJs());
            }
        }, "MiPushModule");
    }
}
