/*
 * Shares a Handler on the main looper, a second handler supplied by QUtil.shadowHandler, and a
 * helper that starts each Runnable on a new thread. Thread names are numbered in sequence:
 * "SpeedThread1", then "SpeedThread2", and so on.
 */
package com.evsafen.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.evsafen.standardwormpex.initutils.QUtil;

public class HandlerProvider {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Handler sShadowHandler = QUtil.shadowHandler();
    private static int count = 1;

    public static Handler getMainHandler() {
        return sHandler;
    }

    public static Handler getShadowHandler() {
        return sShadowHandler;
    }

    public static void newThreadRun(Runnable runnable) {
        Thread thread = new Thread(runnable, "SpeedThread" + count++);
        thread.start();
    }
}
