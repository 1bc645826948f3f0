/*
 * Routes process lifecycle events to AppStateObserver without reflection: ON_START calls onStart,
 * ON_STOP calls onStop, and any other event or the onAny pass does nothing. When a
 * MethodCallsLogger is given, each call runs only if the logger approves it, which keeps a method
 * from running twice for the same event.
 */
package com.evsafen.sdk.utils;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppStateUtil_AppStateObserver_LifecycleAdapter implements GeneratedAdapter {
    final AppStateUtil.AppStateObserver mReceiver;

    AppStateUtil_AppStateObserver_LifecycleAdapter(AppStateUtil.AppStateObserver receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        final boolean useLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!useLogger || logger.approveCall("onStart", 1)) {
                mReceiver.onStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!useLogger || logger.approveCall("onStop", 1)) {
                mReceiver.onStop();
            }
            return;
        }
    }
}
