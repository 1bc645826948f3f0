/*
 * Exposes ActivityStackUtil's shared lifecycle callbacks so an application can register them.
 */
package com.evsafen.sdk.utils;

import android.app.Application;

public class ActivityStackInitHelper {
    public static Application.ActivityLifecycleCallbacks init() {
        return ActivityStackUtil.getActivityLifecycleCallbacks();
    }

}
