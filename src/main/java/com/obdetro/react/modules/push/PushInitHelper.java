/*
 * init, marked with OnApplicationCreate, registers a new CommonNotifyJs with MessageCenter as a
 * push listener. After that, push callbacks reach the JS-event handling.
 */
package com.obdetro.react.modules.push;

import android.app.Application;

import com.garronix.pushcenter.MessageCenter;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class PushInitHelper {
    public static boolean nativeBind;

    @OnApplicationCreate
    public static void init(Application application) {
        MessageCenter.getInstance().addPushListener(new CommonNotifyJs());
    }
}
